package prilavel.com.kateb;

import java.io.DataInputStream;

/**
 * The book's coloured page markers, read from the asset mth.da/mk: records of four big-endian
 * ints {page id, first glyph, last glyph, colour}.
 */
final class MarkerIndex {
    private int[] records = new int[0];

    MarkerIndex() {
        try {
            DataInputStream in = new DataInputStream(AppState.activity.getAssets().open("mth.da/mk"));
            records = new int[in.available() / 4];
            for (int i = 0; i < records.length; i++) {
                records[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final int countMarkers(int pageId) {
        int count = 0;
        for (int i = 0; i + 3 < records.length; i += 4) {
            if (records[i] == pageId) {
                count++;
            }
        }
        return count;
    }

    /** The page's markers as flat {start, end, colour} triplets. */
    final int[] getMarkers(int pageId) {
        int[] markers = new int[countMarkers(pageId) * 3];
        int n = 0;
        for (int i = 0; i + 3 < records.length; i += 4) {
            if (records[i] == pageId) {
                System.arraycopy(records, i + 1, markers, n, 3);
                n += 3;
            }
        }
        return markers;
    }
}
