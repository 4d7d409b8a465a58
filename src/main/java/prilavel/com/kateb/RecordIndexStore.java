/*
 * Keeps three parallel int arrays of entries (keys, values, tags) and a set of byte-record groups,
 * stored in two SQLite databases. The PN database holds the three arrays as three rows, each
 * written as 4-byte big-endian ints, and the GT database holds one row per group. Callers address
 * groups by their position in the queryIds order, and entries store that group's row id as their
 * tag. findMatches caches the array positions whose tag matches a group in matchedIndices and
 * currentId, which getSecondaryIds, removeItem and removeGroup then use. Every change goes through
 * persist, which rewrites all three rows and clears currentId.
 */
package prilavel.com.kateb;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordIndexStore {
	/**
	 * Row id of the group last passed to findMatches; -1 means the matchedIndices cache must be
	 * rebuilt before getSecondaryIds uses it.
	 */
	private int currentId = -1;
	private SQLiteDatabase gtDatabase;
	/**
	 * keys, values and tags always have the same length, and index i in all three is one entry;
	 * addEntry keeps keys in ascending order.
	 */
	private int[] keys = new int[0];
	private int[] values = new int[0];
	/**
	 * Ascending array positions from the last findMatches, or null when nothing matched.
	 */
	private int[] matchedIndices;
	private SqliteStore dbHelper;
	private int cursor = 0;
	// Own files: the highlight store (TextIndexStore) keeps other rows under GTDB/PNDB.
	private final String gtdbName = "BookmarkGTDB" + AppState.dbSuffix;
	private final String pndbName = "BookmarkPNDB" + AppState.dbSuffix;
	/**
	 * Holds GT row ids, not group positions; addEntry converts the position before storing it.
	 */
	private int[] tags = new int[0];
	private SQLiteDatabase pnDatabase;

	public RecordIndexStore() {
		loadFromDb();
	}

	/**
	 * With create, three new rows are inserted in key, value, tag order; otherwise rows 1, 2 and 3
	 * are overwritten. For example, keys {3, 7} become 8 bytes. Failures are printed and dropped.
	 */
	private void persist(boolean create) {
		// The arrays changed, so positions from the last findMatches no longer hold.
		currentId = -1;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);

			for (int i = 0; i < keys.length; i++) {
				out.writeInt(keys[i]);
			}

			byte[] data = output.toByteArray();
			if (create) {
				SqliteStore.insertRow(pnDatabase, data);
			} else {
				SqliteStore.updateRow(pnDatabase, data, 1);
			}

			// Reset reuses the buffer so that each row holds only its own array.
			output.reset();
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}

			data = output.toByteArray();
			if (create) {
				SqliteStore.insertRow(pnDatabase, data);
			} else {
				SqliteStore.updateRow(pnDatabase, data, 2);
			}

			output.reset();
			for (int i = 0; i < tags.length; i++) {
				out.writeInt(tags[i]);
			}

			data = output.toByteArray();
			if (create) {
				SqliteStore.insertRow(pnDatabase, data);
			} else {
				SqliteStore.updateRow(pnDatabase, data, 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadFromDb() {
		dbHelper = new SqliteStore();
		pnDatabase = dbHelper.open(pndbName);
		gtDatabase = dbHelper.open(gtdbName);

		int rowCount = SqliteStore.countRows(pnDatabase);
		// An empty database gets three empty rows, so that later updates of rows 1 to 3 have
		// something to change.
		if (rowCount == 0) {
			persist(true);
		}

		try {
			byte[] data = SqliteStore.queryRow(pnDatabase, 1);
			if (data == null || data.length == 0) {
				return;
			}

			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(input);
			// All three arrays are sized from row 1 alone, since persist writes the same count of
			// ints to each row.
			keys = new int[data.length / 4];
			values = new int[data.length / 4];
			tags = new int[data.length / 4];

			for (int i = 0; i < keys.length; i++) {
				keys[i] = in.readInt();
			}

			data = SqliteStore.queryRow(pnDatabase, 2);
			input = new ByteArrayInputStream(data);
			in = new DataInputStream(input);

			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}

			data = SqliteStore.queryRow(pnDatabase, 3);
			input = new ByteArrayInputStream(data);
			in = new DataInputStream(input);

			for (int i = 0; i < tags.length; i++) {
				tags[i] = in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int addGroup(byte[] data) {
		SqliteStore.insertRow(gtDatabase, data);
		int[] ids = SqliteStore.queryIds(gtDatabase);
		// The last id from queryIds is taken as the id of the row just inserted.
		return ids[ids.length - 1];
	}

	public final void removeGroup(int recordIndex) {
		findMatches(recordIndex);

		if (matchedIndices != null) {
			for (int i = 0; i < matchedIndices.length; ++i) {
				// each earlier removal shifts the later indices down by one
				int idx = matchedIndices[i] - i;
				keys=ArrayUtil.remove(keys, idx);
				tags=ArrayUtil.remove(tags, idx);
				values=ArrayUtil.remove(values, idx);
			}
		}

		persist(false);

		SqliteStore.countRows(gtDatabase);
		int[] ids = SqliteStore.queryIds(gtDatabase);
		// recordIndex is a position in the queryIds list, not a row id.
		int targetId = ids[recordIndex];
		SqliteStore.deleteRow(gtDatabase, targetId);
		SqliteStore.queryIds(gtDatabase);
	}

	public final void renameGroup(byte[] data, int index) {
		int[] ids = SqliteStore.queryIds(gtDatabase);
		int targetId = ids[index];
		SqliteStore.updateRow(gtDatabase, data, targetId);
	}

	/**
	 * Returns false if any step throws; tag is a group position.
	 */
	public final boolean addEntry(int key, int value, int tag) {
		boolean success = false;

		try {
			int[] keyArray = keys;
			int low = 0;
			int high = keys.length - 1;
			int comparison = 0;
			int idx;

			// binary search for the insert position; -1 marks an exact match
			if (keyArray == null || keyArray.length == 0) {
				idx = 0;
			} else {
				do {
					if (low > high) {
						cursor = low;
						idx = cursor;
						break;
					}

					int mid = (low + high) / 2;
					if (key == keyArray[mid]) {
						cursor = mid;
						idx = -1;
						break;
					} else if (key < keyArray[mid]) {
						comparison = -1;
					} else if (key > keyArray[mid]) {
						comparison = 1;
					}

					if (comparison < 0) {
						high = mid - 1;
					} else {
						low = mid + 1;
					}
				} while (true);
			}

			// on an exact match, insert after the last equal key
			if (idx == -1) {
				idx = cursor;
				int i = idx + 1;

				while (i < keys.length && keys[i] == keys[idx]) {
					idx = i;
					++i;
				}
			}

			int[] insertData = new int[]{key};
			keys = ArrayUtil.insert(keys, idx, insertData);
			insertData[0] = SqliteStore.queryIds(gtDatabase)[tag];
			tags = ArrayUtil.insert(tags, idx, insertData);
			insertData[0] = value;
			values = ArrayUtil.insert(values, idx, insertData);
			persist(false);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Element 0 is always the fixed record, so a group at position p appears at p + 1.
	 */
	public final byte[][] getTitles() {
		byte[] defaultRecord = new byte[]{5, 88, 13, 32, 94, -33, 106, 13, 26, 28, -33, 8, 11, 32, 11, -33, -51, -51, -51};
		byte[][] emptyRecords = new byte[1][0];
		byte[][] result;

		if (SqliteStore.countRows(gtDatabase) == 0) {
			result = new byte[1][];
			result[0] = defaultRecord;
			return result;
		} else {
			int[] ids = SqliteStore.queryIds(gtDatabase);
			if (ids.length == 0) {
				result = new byte[1][];
				result[0] = defaultRecord;
				return result;
			} else {
				result = new byte[ids.length + 1][];
				result[0] = defaultRecord;
				int i = 1;
				while (i <= ids.length) {
					result[i] = SqliteStore.queryRow(gtDatabase, ids[i - 1]);
					i++;
				}
				return result;
			}
		}
	}

	public final void close() {
		SqliteStore.closeDatabase(pnDatabase);
		SqliteStore.closeDatabase(gtDatabase);
	}

	/**
	 * Example: tags {9, 4, 9} with group row id 9 give matchedIndices {0, 2} and the result
	 * {keys[0], keys[2]}.
	 */
	public final int[] findMatches(int recordIndex) {
		currentId = -1;
		matchedIndices = null;
		int[] result = new int[0];
		currentId = SqliteStore.queryIds(gtDatabase)[recordIndex];

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);

			for (int i = 0; i < tags.length; i++) {
				if (tags[i] == currentId) {
					out.writeInt(i);
				}
			}

			byte[] data = output.toByteArray();
			if (data.length != 0) {
				matchedIndices = new int[data.length / 4];
				out.close();
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(input);
				for (int i = 0; i < matchedIndices.length; i++) {
					matchedIndices[i] = in.readInt();
				}

				result = new int[data.length / 4];

				for (int i = 0; i < result.length; i++) {
					result[i] = keys[matchedIndices[i]];
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public final int[] getSecondaryIds(int recordIndex) {
		// A cache that is still valid is used as it is, without checking which recordIndex built
		// it.
		if (currentId == -1) {
			findMatches(recordIndex);
		}
		int counter = 0;
		int[] result = new int[0];

		if (matchedIndices != null) {
			result = new int[matchedIndices.length];
			for (int i = 0; i < matchedIndices.length; i++) {
				result[counter] = values[matchedIndices[i]];
				counter++;
			}
		}

		return result;
	}

	/**
	 * matchIndex is a position within matchedIndices. persist then resets currentId, so the next
	 * getSecondaryIds runs findMatches again.
	 */
	public final void removeItem(int matchIndex) {
		if (matchedIndices != null && matchedIndices.length > 0) {
			int idx = matchedIndices[matchIndex];
			keys= ArrayUtil.remove(keys, idx);
			tags=ArrayUtil.remove(tags, idx);
			values=ArrayUtil.remove(values, idx);
			persist(false);
		}
	}
}
