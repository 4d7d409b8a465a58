/*
 * Reads records from asset files under "mth.da": an info file of per-block record counts, a
 * palette of flag bytes, and numbered block files that start with an int count and that many int
 * offsets, followed by the record bytes. locate turns a global index into a block number and a
 * local index, both 1-based. readRecordFrom reopens a file for every record, while
 * readCachedRecord and readBlocks keep one stream and offset table open and move forward by
 * skipping from the last read position. The stream, offsets, currentBlock and position fields are
 * shared by these paths, so each one closes or resets what the others cached. Failed reads return
 * the one-byte array (byte) 223.
 */
package prilavel.com.kateb;

import java.io.DataInputStream;
import java.io.InputStream;

public final class AssetBlockReader
{
    /**
     * Offset table of the file last loaded by loadOffsets; entry i is where local record i+1
     * starts in the data area and entry i+1 where it ends, so n entries hold n-1 records.
     */
    private int[] offsets;
    /**
     * The one open asset stream; while a block is cached it sits position bytes into the data area
     * after the offset table.
     */
    private InputStream stream = null;
    /**
     * Block whose offsets and stream readCachedRecord has loaded; blocks are numbered from 1, so 0
     * means nothing is cached.
     */
    private int currentBlock = 0;
    /**
     * Bytes of the cached file's data area already read, used to skip forward to the next record.
     */
    private int position = 0;
    /**
     * Flag bytes read whole from the PAL asset; a byte of 1 marks a record. It stays null if
     * loading fails.
     */
    private byte[] palette = null;
    /**
     * Record count of each block, from the info asset; locate walks it in order.
     */
    private int[] blockSizes;

    public AssetBlockReader()
    {
        // Block sizes are loaded first, so AppState.totalRecords is set even when the palette
        // cannot be read.
        this.loadBlockInfo();

        try
        {
            this.stream = AppState.activity.getAssets().open("mth.da/1/PAL");
            if (this.stream == null)
                this.palette = null;
            else
            {
                // available() is taken as the whole asset length, so the palette is read in one
                // readFully and the stream is closed at once.
                this.palette = new byte[this.stream.available()];
                new DataInputStream(this.stream).readFully(this.palette);
                this.stream.close();
                this.stream = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.stream = null;
        }
    }

    /**
     * Closes any earlier stream, then reads the int count and that many offsets and leaves the
     * stream open just past the table, which is why position restarts at 0; readCachedRecord and
     * readBlocks read records from that spot.
     */
    private void loadOffsets(String path)
    {
        this.closeStream();

        try
        {
            this.stream = AppState.activity.getAssets().open(path);
            DataInputStream in = new DataInputStream(this.stream);
            if (this.stream == null)
                this.offsets = null;
            else
            {
                int count = in.readInt();
                this.offsets = new int[count];
                for (int i = 0; i < count; i++)
                    this.offsets[i] = in.readInt();
                this.position = 0;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds three values from the bytes ArrayUtil.decodeBytes returns: each starts from a count
     * byte and a first code, then folds in (operation, code) byte pairs with
     * KineticScroller.applyOperation, codes going through mapCode. The result is false when the
     * first value differs from the second but equals the third, unless the last byte of
     * "mth.da/2/2" is then read and is not -47; an exception in the first stage keeps it true.
     */
    public static boolean verifyChecksum()
    {
        boolean valid = true;
        int[] checkVal = new int[3];
        int[] temp = new int[3];
        try
        {
            int pos = 0;
            byte[] source = ArrayUtil.decodeBytes("mth.th/mth.al/mth.ud");
            byte[] opCounts = new byte[checkVal.length];

            for (int i = 0; i < checkVal.length; i++)
            {
                opCounts[i] = source[pos++];
                int k = source[pos++];
                // Java bytes are signed, so adding 256 turns them into 0..255 before mapCode.
                if (k < 0) k += 256;
                checkVal[i] = mapCode(k);

                // each step consumes two bytes, so the counter advances twice
                for (int j = 1; j < opCounts[i]; j++)
                {
                    // With a count of 5, j takes 1 and 3, so two pairs are read and, with the
                    // first code, five bytes follow the count.
                    temp[0] = checkVal[i];
                    k = source[pos++];
                    if (k < 0) k += 256;
                    temp[1] = k;
                    k = source[pos++];
                    if (k < 0) k += 256;
                    temp[2] = mapCode(k);
                    j++;

                    // temp holds the running value, the operation byte and the mapped operand, in
                    // that order.
                    checkVal[i] = KineticScroller.applyOperation(temp);
                }
            }

            if (checkVal[0] != checkVal[1])
            {
                if (checkVal[0] == checkVal[2])
                    valid = false;
            }
        }
        catch (Exception ex)
        {
            valid = true;
            ex.printStackTrace();
        }

        if (!valid)
        {
            try
            {
                InputStream fis = AppState.activity.getAssets().open("mth.da/2/2");
                DataInputStream dis = new DataInputStream(fis);
                // Skipping available()-1 bytes leaves the stream on the asset's final byte.
                dis.skipBytes(dis.available() - 1);
                byte key = dis.readByte();
                if (key != 47 && key == -47)
                    valid = false;
                else
                    valid = true;
                dis.close();
            }
            catch (Exception ex)
            {
            }
        }

        return valid;
    }

    /**
     * Codes 0 to 49 index ActivationManager.signKey, 50 to 99 index mixKey from 0, and larger
     * codes pass through; 60 gives mixKey[10] and 120 gives 120.
     */
    private static int mapCode(int code)
    {
        if (code < 50)
            return (int) ActivationManager.signKey[code];
        else if (code < 100)
            return (int) ActivationManager.mixKey[code - 50];
        else
            return code;
    }

    /**
     * Reads the info asset as 4-byte ints, one per block; count is available()/4, so a trailing
     * partial int is ignored. AppState.totalRecords is written only when the whole read succeeds.
     */
    private void loadBlockInfo()
    {
        int totalSize = 0;

        try
        {
            this.stream = AppState.activity.getAssets().open("mth.da/1/info");
            DataInputStream in = new DataInputStream(this.stream);
            if (this.stream == null)
                this.blockSizes = null;
            else
            {
                // Each block size is a 4-byte int. Their sum becomes AppState.totalRecords, the
                // range of global indices.
                int count = in.available() / 4;
                this.blockSizes = new int[count];
                for (int i = 0; i < this.blockSizes.length; i++)
                {
                    this.blockSizes[i] = in.readInt();
                    totalSize += this.blockSizes[i];
                }
                this.stream.close();
                this.stream = null;
                AppState.totalRecords = totalSize;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.stream = null;
        }
    }

    /**
     * The field is cleared only after close returns, so a close that throws leaves the stream in
     * place.
     */
    private void closeStream()
    {
        try
        {
            if (this.stream != null)
            {
                this.stream.close();
                this.stream = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns {block number, index within block} by adding block sizes until the running total
     * reaches globalIndex. With sizes {10, 20}, index 15 passes block 1 (15 > 10), lands in block
     * 2 with startIdx 10 and gives {2, 5}; index 10 gives {1, 10}.
     */
    private int[] locate(int globalIndex)
    {
        int[] result = new int[]{1, 1};
        int startIdx = 0;

        for (int i = 0; i < this.blockSizes.length; i++)
        {
            // Using <= keeps a block's last record in that block rather than the next.
            if (globalIndex <= this.blockSizes[i] + startIdx)
            {
                result[0] = i + 1;
                break;
            }
            startIdx += this.blockSizes[i];
        }
        result[1] = globalIndex - startIdx;

        return result;
    }

    /**
     * Reads through readRecordFrom from a freshly opened "mth.da/1/<block>" file; index 0 gives
     * local index 0 and returns the 223 marker.
     */
    public final byte[] readRecord(int index)
    {
        byte[] result = new byte[]{(byte) 223};
        int[] loc = this.locate(index);
        int blockNum = loc[0];
        int localIdx = loc[1];

        if (localIdx > 0 && blockNum != -1)
        {
            this.currentBlock = blockNum;
            String filePath = "mth.da/1/" + this.currentBlock;
            // The flag byte for the local index sets AppState.recordRtl before the record is read.
            AppState.recordRtl = this.palette[localIdx - 1] == 1;
            result = this.readRecordFrom(localIdx, filePath);
        }

        return result;
    }

    /**
     * Reads one record without the cache: after the count it skips to entries recordIndex-1 and
     * recordIndex, whose difference is the size, then skips the rest of the table plus start. With
     * count 5 and recordIndex 2 it skips 4 bytes, reads entries 1 and 2, then skips 8 bytes plus
     * start. Only indices 1 to count-1 are read; others give the marker.
     */
    public final byte[] readRecordFrom(int recordIndex, String path)
    {
        byte[] buffer = new byte[0];
        byte[] errorResult = new byte[]{(byte) 223};

        try
        {
            // The block stream readCachedRecord keeps is closed here, so its next call reloads.
            this.closeStream();
            this.reset();
            this.stream = AppState.activity.getAssets().open(path);
            DataInputStream dis = new DataInputStream(this.stream);

            if (this.stream != null)
            {
                int totalRecords = dis.readInt();
                if (recordIndex <= totalRecords - 1 && recordIndex > 0)
                {
                    dis.skip(4 * (recordIndex - 1));
                    int start = dis.readInt();
                    int end = dis.readInt();
                    int recordSize = end - start;
                    dis.skip(4 * (totalRecords - recordIndex - 1) + start);
                    buffer = new byte[recordSize];
                    dis.readFully(buffer);
                    this.closeStream();
                }
                else
                {
                    buffer = errorResult;
                    this.closeStream();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.closeStream();
            buffer = errorResult;
        }

        return buffer;
    }

    /**
     * index is 1-based.
     */
    public final boolean isFlagSet(int index)
    {
        // True only when the palette byte is exactly 1.
        if (this.palette[index - 1] == 1)
            return true;
        return false;
    }

    /**
     * Clearing currentBlock forces the next readCachedRecord to reopen its block, since no block
     * is numbered 0.
     */
    public final void reset()
    {
        this.currentBlock = 0;
    }

    /**
     * Loads a block's offset table only when the block changes, then skips from position to the
     * record's start and moves position to its end. Offsets {0, 40, 100} with local index 2 read
     * 60 bytes from 40 and leave position at 100, so successive reads move forward within a block.
     */
    public final byte[] readCachedRecord(int index)
    {
        byte[] buffer = new byte[0];
        byte[] errorResult = new byte[]{(byte) 223};
        int[] loc = this.locate(index);
        int blockNum = loc[0];
        int localIdx = loc[1];

        if (localIdx > 0 && blockNum != -1)
        {
            if (blockNum != this.currentBlock)
            {
                this.currentBlock = blockNum;
                String filePath = "mth.da/1/" + this.currentBlock;
                this.loadOffsets(filePath);
            }

            try
            {
                // A local index past the table throws here and yields the 223 marker.
                int start = this.offsets[localIdx - 1];
                int size = this.offsets[localIdx] - start;
                this.stream.skip(start - this.position);
                buffer = new byte[size];
                new DataInputStream(this.stream).readFully(buffer);
                this.position = start + size;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                buffer = errorResult;
            }
        }
        else
            buffer = errorResult;

        return buffer;
    }

    /**
     * Reads every record of the file at path in table order, one array each; returns null when
     * offsets is null, and on the first failure stores the marker in that slot and leaves the rest
     * null.
     */
    public final byte[][] readBlocks(String path)
    {
        byte[][] result = null;
        byte[] fallback = new byte[]{(byte) 223};
        this.loadOffsets(path);
        // The stream and offsets are another file's now: readCachedRecord has to reload its block.
        this.reset();

        if (this.offsets != null)
        {
            // A table of n offsets bounds n-1 records.
            int count = this.offsets.length - 1;
            result = new byte[count][];

            for (int i = 1; i <= count; i++)
            {
                try
                {
                    int offset = this.offsets[i - 1];
                    int size = this.offsets[i] - offset;
                    this.stream.skip(offset - this.position);
                    byte[] data = new byte[size];
                    new DataInputStream(this.stream).readFully(data);
                    this.position = offset + size;
                    result[i - 1] = data;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    result[i - 1] = fallback;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Closes the stream, drops the offset table and clears the cached block, so the next cached
     * read starts over.
     */
    public final void release()
    {
        this.closeStream();
        this.offsets = null;
        this.reset();
    }
}
