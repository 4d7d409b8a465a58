/*
 * Reads paged binary records from the app's assets. The constructor first loads two tables of
 * big-endian ints: "index.len" holds how many pages each numbered asset file holds, and
 * "index.off" holds pairs of file and entry numbers. getPages turns a global page into an asset
 * file and a page within it, then loadPages fills index with int triples and pages with byte
 * entries. getEntry goes through the offsets table to a single entry and then drops both arrays.
 * All loaders share the two stream fields and set them to null when they finish.
 */
package prilavel.com.kateb;

import java.io.DataInputStream;
import java.io.InputStream;

public final class AssetPageReader {

    private DataInputStream dataStream;
    private InputStream stream;
    /**
     * Entries of the most recent loadPages call; a slot that has no data in the record keeps the
     * one-byte filler.
     */
    private byte[][] pages;
    private int[] lengths;
    /**
     * Triples read from the header of the most recent record; null again after getEntry.
     */
    private int[][] index = null;
    private int[] offsets = null;

    public AssetPageReader() {
        loadLengths();
        loadOffsets();
    }

    /**
     * Valid only for page in 1..number-1, because the entry after page is read too. Outside that
     * range, pages and index keep whatever an earlier load left.
     */
    private void loadPages(int page, String pages_file) {
        byte[] filler = {(byte) 0xdf};
        try {
            stream = AppState.activity.getAssets().open(pages_file);
            dataStream = new DataInputStream(stream);

            if (stream == null) {
                return;
            }

            int number = dataStream.readInt();

            if (page > number - 1 || page <= 0) //Ako je van opsega dokumenta, podaci se nece ucitavati
            {
                stream.close();
                return;
            }

            // Moves to offset-table entry page-1, so the next two reads give this record's start
            // and the next record's start; their difference is the record size.
            dataStream.skip((page - 1) * 4);

            int start = dataStream.readInt();
            int rest = dataStream.readInt() - start;

            // Example: number=5, page=2. After reading entries 1 and 2, (5-2-1)*4=8 bytes reach
            // the end of the table, and start more bytes reach the record.
            dataStream.skip((number - page - 1) * 4 + start);

            int num_entries = dataStream.readInt();
            index = new int[num_entries][3];
            pages = new byte[num_entries][];

            for (int i = 0; i < num_entries; i++) {
                index[i][0] = dataStream.readInt();
                index[i][1] = dataStream.readInt();
                index[i][2] = dataStream.readInt();

                pages[i] = filler;
            }

            // Body size is the record size minus the count int and num_entries triples, each
            // triple taking 12 bytes.
            byte[] allpages = new byte[rest - (num_entries * 3 + 1) * 4];

            dataStream.readFully(allpages);

            // Entries are split on byte 0xe0. For a body a b E0 c E0 E0, entry 0 is a b, entry 1
            // is c, and the loop stops at the empty entry.
            int pageCounter = -1, pos = 0, stop_code = (byte) 0xe0;

            // citanje se zavrsava na praznom zapisu
            while (pos < allpages.length && allpages[pos] != stop_code) {
                pageCounter++;

                int end = pos;

                while (end < allpages.length && allpages[end] != stop_code) {
                    end++;
                }

                pages[pageCounter] = null;
                pages[pageCounter] = new byte[end - pos];

                System.arraycopy(allpages, pos, pages[pageCounter], 0, end - pos);

                pos = end + 1;
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after success, an early range return or an exception, so the shared stream
        // fields never hold a stale stream between loads.
        dataStream = null;
        stream = null;

    }

    private void loadLengths() {
        try {
            stream = AppState.activity.getAssets().open("index.len");
            dataStream = new DataInputStream(stream);

            if (stream == null) {
                lengths = null;
                return;
            }

            // The int count is the available byte count divided by 4; any trailing partial int is
            // ignored.
            lengths = new int[dataStream.available() / 4];

            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = dataStream.readInt();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
        dataStream = null;
    }

    private void loadOffsets() {
        try {
            stream = AppState.activity.getAssets().open("index.off");
            dataStream = new DataInputStream(stream);

            if (stream == null) {
                offsets = null;
                return;
            }

            offsets = new int[dataStream.available() / 4];

            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataStream.readInt();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
        dataStream = null;
    }

    /**
     * Example: lengths {10, 8} and page 12 give pageno 13, which is past 10 and within 18. That
     * loads file "2", local page 3. A page past the total keeps file 1 with a large local page,
     * which loadPages rejects.
     */
    public final byte[][] getPages(final int page) {
        int pageno = page + 1;
        int[] loc = {1, 1};

        int before = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (pageno <= before + lengths[i]) {
                loc[0] = i + 1;
                break;
            }
            before += lengths[i];
        }
        loc[1] = pageno - before;

        int file = loc[0], localPage = loc[1];

        if (localPage > 0 && file != -1) {
            loadPages(localPage, "" + file);
        }

        return pages;
    }

    public final int[][] getInfo() {
        return index;
    }

    public final byte[] getEntry(final int page) {
        // Offsets are stored as pairs per one-based page, so page 3 reads offsets[4] and
        // offsets[5]. The file value is passed minus one because getPages adds one back.
        int file = offsets[(page - 1) * 2];
        int entry = offsets[(page - 1) * 2 + 1];

        byte[][] page_data = getPages(file - 1);
        byte[] page_entry = page_data[entry];

        // Both arrays are dropped after the lookup, so a later getInfo returns null until the next
        // getPages.
        pages = null;
        index = null;

        return page_entry;
    }
}
