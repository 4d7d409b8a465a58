package prilavel.com.kateb;

final class ResultTask implements Runnable {

    private ReaderScreen screen;

    ResultTask(final ReaderScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        EntryStore tmp = new EntryStore();

        tmp.setData(screen.decodedText, -1, true);
        byte saved = tmp.save();

        screen.refreshPage();

        byte[][] texts = {};
        switch (saved) {
            case -1:
                screen.openData(texts[0]);
                break;
            case 0:
                screen.openData(texts[2]);
                break;
        }
    }
}
