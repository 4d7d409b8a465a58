package prilavel.com.kateb;

/**
 * FavouritesView's first-draw loader: finishes the deferred page setup.
 */
final class FavouritesLoadTask implements Runnable {
    private FavouritesView view;

    FavouritesLoadTask(FavouritesView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        FavouritesView.finishLoading(this.view);
    }
}
