package prilavel.com.kateb;

/**
 * One entry of the contents index's history: the index page, the selected row, the filter text
 * and the selected entry's text.
 */
final class PageState {
    private int page;
    private int selectedIndex;
    private byte[] buffer;
    private byte[] payload;

    final void capture(int page, int selectedIndex, byte[] buffer, byte[] payload) {
        this.page = page;
        this.selectedIndex = selectedIndex;
        this.buffer = buffer;
        this.payload = payload;
    }

    final int getPage() {
        return this.page;
    }

    final int getSelectedIndex() {
        return this.selectedIndex;
    }

    final byte[] getBuffer() {
        return this.buffer;
    }

    final byte[] getPayload() {
        return this.payload;
    }

    final void clear() {
        this.buffer = null;
        this.payload = null;
    }
}
