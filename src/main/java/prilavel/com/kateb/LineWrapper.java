package prilavel.com.kateb;

/**
 * Keeps a text field's text on one line: line ends typed or pasted into it are shown as spaces.
 */
final class LineWrapper {

    final void wrap(byte[] text, int length) {
        for (int i = 0; i < length; i++) {
            if (text[i] == (byte) 0xE0 || text[i] == (byte) 0xF6) {
                text[i] = (byte) 0xDF;
            }
        }
    }
}
