/*
 * Hands each task given to runTask to the controller's handleTask.
 */
package prilavel.com.kateb;

final class KatebHandler extends TaskWorker {
	private Kateb owner;
	
	KatebHandler(Kateb controller) {
		owner = controller;
	}
	
	@Override
	protected final void runTask(RunnableBase task) {
		owner.handleTask(task);
	}
}
