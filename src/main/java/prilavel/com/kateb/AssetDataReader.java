package prilavel.com.kateb;

import java.io.DataInputStream;
import java.io.InputStream;

public final class AssetDataReader {
	
	private int spanCount = 0;
	private int spanBase = 1;

	public final int getSpanBase() {
		return this.spanBase;
	}
	
	/**
	 * Reads the 1-based index-th big-endian short from the ct asset; index 3 skips 4 bytes. It
	 * returns 0 on failure. It also stores the result in spanCount, which readRecord needs.
	 */
	public final short readShortAt(int index) {
		short result = 0;
		try {
			InputStream countStream = AppState.activity.getAssets().open("mth.da/mth.pt/ct/1");
			DataInputStream countData = new DataInputStream(countStream);
			
			if (countStream == null) {
				return 0;
			}
			
			countData.skipBytes(2 * (index - 1));
			result = countData.readShort();
			countStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			this.spanCount = result;
			return result;
		}
		this.spanCount = result;
		return result;
	}
	
	/**
	 * Reads the 1-based index-th int from the st asset as a record number. It then skips 12 bytes
	 * per record in the dt asset and reads spanCount*3 ints. Record 5 skips 60 bytes.
	 */
	public final int[] readRecord(int index) {
		int[] spans = null;
		try {
			InputStream startStream = AppState.activity.getAssets().open("mth.da/mth.pt/st/1");
			DataInputStream  startData = new DataInputStream(startStream);
			
			if (startStream == null) {
				return null;
			}
			
			startData.skipBytes((index - 1) * 4);
			this.spanBase = startData.readInt();
			
			startStream.close();
			
			InputStream dataStream = AppState.activity.getAssets().open("mth.da/mth.pt/dt/1");
			DataInputStream dataInput = new DataInputStream(dataStream);
			
			dataInput.skipBytes(this.spanBase * 12);
			
			// The array exists before reading, so a failure partway returns it partly filled
			// rather than null.
			spans = new int[this.spanCount * 3];
			
			for (int i = 0; i < spans.length; ++i) {
				spans[i] = dataInput.readInt();
			}
			
			dataStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spans;
	}

}
