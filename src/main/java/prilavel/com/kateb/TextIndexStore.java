/*
 * Keeps an index of text ranges grouped under records, stored in two SQLite databases. gtDb holds
 * one row per group, addressed by its position in the list that queryIds returns. pnDb holds three
 * blob rows that serialize parallel arrays: lineIds, lineRefs (the group row id for each entry)
 * and lineOffsets (a start and end offset for each entry). The constructor loads the arrays, each
 * change edits them in memory, and save rewrites all three rows. findMatches must run before
 * removeItem, which deletes by the positions it leaves in foundPositions.
 */
package prilavel.com.kateb;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TextIndexStore {
   private SQLiteDatabase pnDb;
   private SQLiteDatabase gtDb;
   private SqliteStore dbHelper;
   /**
    * Kept in ascending order by addEntry, which binarySearch and the run scans in findLinesByKey
    * rely on; entry i goes with lineRefs[i] and lineOffsets[2i] and [2i + 1].
    */
   private int[] lineIds;
   /**
    * Two ints per entry, start then end, so it is twice as long as lineIds.
    */
   private int[] lineOffsets;
   private final String gtDbName;
   private final String pnDbName;
   /**
    * Set by binarySearch: the matching index when it returns -1, otherwise the insertion point.
    */
   private int searchPos;
   /**
    * gtDb row id that the last findMatches compared against.
    */
   private int currentId;
   private int[] lineRefs;
   /**
    * Ascending entry positions from the last findMatches, or null when nothing matched.
    */
   private int[] foundPositions;

   // Returns -1 when the key is found (its index is left in searchPos), otherwise the insertion point.
   private int binarySearch(int[] values, int low, int high, int key) {
      if (values != null && values.length != 0) {
         // Example: values [3, 5, 5, 9] and key 7 probe indices 1, 2 and 3, then stop with low 3,
         // which is stored and returned. Key 5 matches at index 1 on the first probe.
         while (low <= high) {
            int mid = (low + high) / 2;
            if (key == values[mid]) {
               this.searchPos = mid;
               return -1;
            }

            if (key < values[mid]) {
               high = mid - 1;
               continue;
            }

            low = mid + 1;
         }

         this.searchPos = low;
         return this.searchPos;
      } else {
         // For null or empty input, 0 is returned and searchPos is left unchanged, so containsLine
         // reports false.
         return 0;
      }
   }

   // insertNew: add the three rows; otherwise overwrite rows 1 to 3
   private void save(boolean insertNew) {
      try {
         // One buffer is reused and reset between rows. Each int takes 4 big-endian bytes, so 3
         // entries give rows of 12, 24 and 12 bytes. Updates assume the rows carry ids 1, 2 and 3,
         // the same ids that load reads.
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         int i;
         for(i = 0; i < this.lineIds.length; ++i) {
            dos.writeInt(this.lineIds[i]);
         }

         byte[] data = baos.toByteArray();
         if (insertNew) {
            SqliteStore.insertRow(this.pnDb, data);
         } else {
            SqliteStore.updateRow(this.pnDb, data, 1);
         }

         baos.reset();

         for(i = 0; i < this.lineOffsets.length; ++i) {
            dos.writeInt(this.lineOffsets[i]);
         }

         data = baos.toByteArray();
         if (insertNew) {
            SqliteStore.insertRow(this.pnDb, data);
         } else {
            SqliteStore.updateRow(this.pnDb, data, 2);
         }

         baos.reset();

         for(i = 0; i < this.lineRefs.length; ++i) {
            dos.writeInt(this.lineRefs[i]);
         }

         data = baos.toByteArray();
         if (insertNew) {
            SqliteStore.insertRow(this.pnDb, data);
         } else {
            SqliteStore.updateRow(this.pnDb, data, 3);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadKeyBytes() {
      byte[] dst = new byte[6];

      try {
         byte[] key = ArrayUtil.decodeBytes("mth.th/mth.al/mth.cr");
         byte first = (byte)(key[0] - 5);
         byte b = first % 2 != 0 ? (byte)(-first) : first;

         for(int i = 0; i < dst.length; ++i) {
            dst[i] = (byte)(key[i + 1] + b);
            b = (byte)(-b);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void load() {
      this.dbHelper = new SqliteStore();
      this.pnDb = this.dbHelper.open(this.pnDbName);
      this.gtDb = this.dbHelper.open(this.gtDbName);
      // An empty pnDb is seeded with three rows built from the empty arrays the constructor set,
      // so later updates to rows 1 to 3 have rows to overwrite.
      if (SqliteStore.countRows(this.pnDb) == 0) {
         this.save(true);
      }

      try {
         byte[] data = SqliteStore.queryRow(this.pnDb, 1);
         if (data != null) {
            // An empty row 1 leaves the empty arrays from the constructor in place.
            if (data.length != 0) {
               ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
               DataInputStream dis = new DataInputStream(byteArrayInputStream);
               // All sizes come from row 1: n entries give n lineIds and lineRefs and 2n offsets.
               // A shorter row 2 or 3 makes readInt throw, which is caught and printed, leaving
               // the unread entries at 0.
               this.lineIds = new int[data.length / 4];
               this.lineOffsets = new int[data.length / 4 * 2];
               this.lineRefs = new int[data.length / 4];

               int i;
               for(i = 0; i < this.lineIds.length; ++i) {
                  this.lineIds[i] = dis.readInt();
               }

               data = SqliteStore.queryRow(this.pnDb, 2);
               byteArrayInputStream = new ByteArrayInputStream(data);
               dis = new DataInputStream(byteArrayInputStream);

               for(i = 0; i < this.lineOffsets.length; ++i) {
                  this.lineOffsets[i] = dis.readInt();
               }

               data = SqliteStore.queryRow(this.pnDb, 3);
               byteArrayInputStream = new ByteArrayInputStream(data);
               dis = new DataInputStream(byteArrayInputStream);

               for(i = 0; i < this.lineRefs.length; ++i) {
                  this.lineRefs[i] = dis.readInt();
               }

            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns the last id listed by queryIds, taken as the row just inserted.
    */
   public final int addGroup(byte[] record) {
      SqliteStore.insertRow(this.gtDb, record);
      int[] ids = SqliteStore.queryIds(this.gtDb);
      return ids[ids.length - 1];
   }

   public final void renameGroup(byte[] content, int index) {
      // index is a position in the queryIds list, not a row id.
      int recordId = SqliteStore.queryIds(this.gtDb)[index];
      SqliteStore.updateRow(this.gtDb, content, recordId);
   }

   public final boolean containsLine(int lineId) {
      // True when lineId has at least one entry.
      return this.binarySearch(this.lineIds, 0, this.lineIds.length - 1, lineId) == -1;
   }

   public final boolean addEntry(int lineId, int startOffset, int endOffset, int recordIndex) {
      boolean result;

      try {
         // A new entry goes at the insertion point or, when the id is already present, at the
         // index of the last entry with that id. Example: lineIds [3, 5, 5, 9] give 2 for lineId 5
         // and 3 for lineId 7.
         int position = this.binarySearch(this.lineIds, 0, this.lineIds.length - 1, lineId);
         if (position == -1) {
            int found = this.searchPos;
            position = found;

            for(int i = found + 1; i < this.lineIds.length && this.lineIds[i] == this.lineIds[found]; ++i) {
               position = i;
            }
         }

         int[] insertData = new int[]{lineId};
         this.lineIds = ArrayUtil.insert(this.lineIds, position, insertData);
         // Stores the gtDb row id of the recordIndex-th group, not the index itself.
         insertData[0] = SqliteStore.queryIds(this.gtDb)[recordIndex];
         this.lineRefs = ArrayUtil.insert(this.lineRefs, position, insertData);
         insertData[0] = startOffset;
         // The end offset is inserted at position * 2 + 1, right after the start, so each pair
         // stays adjacent.
         this.lineOffsets = ArrayUtil.insert(this.lineOffsets, position * 2, insertData);
         insertData[0] = endOffset;
         this.lineOffsets = ArrayUtil.insert(this.lineOffsets, position * 2 + 1, insertData);
         this.save(false);
         result = true;
      } catch (Exception e) {
         // Any exception, such as a recordIndex outside the queryIds list, ends here, and the
         // method returns false.
         e.printStackTrace();
         result = false;
      }

      return result;
   }

   public final byte[][] getTitles() {
      byte[] header = new byte[]{5, 88, 13, 32, 94, -33, 106, 13, 26, 28, -33, 8, 11, 32, 11, -33, -51, -51, -51};
      byte[][] result = new byte[1][];
      result[0] = new byte[0];
      byte[][] records;
      // Element 0 is always the fixed header, followed by one row per group in queryIds order, so
      // element k + 1 matches group index k.
      if (SqliteStore.countRows(this.gtDb) == 0) {
         records = new byte[][]{header};
      } else {
         int[] ids = SqliteStore.queryIds(this.gtDb);
         if (ids.length == 0) {
            records = new byte[][]{header};
         } else {
            records = new byte[ids.length + 1][];
            records[0] = header;

            for(int count = 1; count <= ids.length; ++count) {
               records[count] = SqliteStore.queryRow(this.gtDb, ids[count - 1]);
            }
         }
      }

      return records;
   }

   public final void close() {
      SqliteStore.closeDatabase(this.pnDb);
      SqliteStore.closeDatabase(this.gtDb);
   }

   public final int[] findLinesByKey(int lineId) {
      int[] result = new int[0];
      // binarySearch can land anywhere in a run of equal ids, so the bounds are widened both ways.
      // Example: lineIds [3, 5, 5, 9] and key 5 hit index 1, the bounds become 1 and 2, and the
      // result holds lineOffsets 2 to 5 as two start-end pairs. An absent key gives an empty
      // array.
      if (this.binarySearch(this.lineIds, 0, this.lineIds.length - 1, lineId) == -1) {
         int searchPos = this.searchPos;
         int[] bounds = new int[]{searchPos, searchPos};

         for(int i = searchPos + 1; i < this.lineIds.length && this.lineIds[i] == this.lineIds[searchPos]; ++i) {
            bounds[1] = i;
         }

         for(int i = searchPos - 1; i >= 0 && this.lineIds[i] == this.lineIds[searchPos]; --i) {
            bounds[0] = i;
         }

         result = new int[(bounds[1] - bounds[0] + 1) * 2];
         int index = bounds[0];
         int i = 0;

         while (i < result.length / 2) {
            result[i * 2] = this.lineOffsets[index * 2];
            result[i * 2 + 1] = this.lineOffsets[index * 2 + 1];
            ++i;
            ++index;
         }
      }

      return result;
   }

   public final void removeGroup(int deleteIndex) {
      // Entries are removed before the group row because findMatches finds the row id by index.
      this.findMatches(deleteIndex);
      if (this.foundPositions != null) {
         for(int deleted = 0; deleted < this.foundPositions.length; ++deleted) {
            // Each earlier removal shifts later entries down by one, so each stored position is
            // reduced by the number already removed: positions [1, 4] remove 1 and then 4 - 1 = 3.
            int position = this.foundPositions[deleted] - deleted;
            this.lineIds = ArrayUtil.remove(this.lineIds, position);
            this.lineRefs = ArrayUtil.remove(this.lineRefs, position);
            // Removing at position * 2 twice drops the start offset and then the end offset, which
            // has moved into that slot.
            this.lineOffsets = ArrayUtil.remove(this.lineOffsets, position * 2);
            this.lineOffsets = ArrayUtil.remove(this.lineOffsets, position * 2);
         }
      }

      this.save(false);
      SqliteStore.countRows(this.gtDb);
      // deleteIndex is a queryIds position, read before the row is deleted so it still names this
      // group.
      int recordId = SqliteStore.queryIds(this.gtDb)[deleteIndex];
      SqliteStore.deleteRow(this.gtDb, recordId);
      SqliteStore.queryIds(this.gtDb);
   }

   /**
    * Finds entries whose lineRefs equals the index-th record's row id and returns their lineIds.
    * The positions stay in foundPositions for removeItem and removeGroup, and are null when
    * nothing matches.
    */
   public final int[] findMatches(int index) {
      this.currentId = -1;
      this.foundPositions = null;
      int[] result = new int[0];
      // An index outside the queryIds list throws here, before foundPositions is filled.
      this.currentId = SqliteStore.queryIds(this.gtDb)[index];

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         // Matching positions are first written to a byte stream at 4 bytes each, then read back
         // into an array of bytes.length / 4.
         for(int found = 0; found < this.lineRefs.length; ++found) {
            if (this.lineRefs[found] == this.currentId) {
               dos.writeInt(found);
            }
         }

         byte[] bytes = baos.toByteArray();
         if (bytes.length != 0) {
            this.foundPositions = new int[bytes.length / 4];
            dos.close();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(byteArrayInputStream);

            int i;
            for(i = 0; i < this.foundPositions.length; ++i) {
               this.foundPositions[i] = dis.readInt();
            }

            result = new int[bytes.length / 4];

            for(i = 0; i < result.length; ++i) {
               result[i] = this.lineIds[this.foundPositions[i]];
            }

            dis.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public final void removeItem(int deleteIndex) {
      if (this.foundPositions != null) {
         if (this.foundPositions.length > 0) {
            // deleteIndex picks one of the positions from the last findMatches. foundPositions is
            // not adjusted after the removal, so findMatches must run again before another
            // removeItem.
            int position = this.foundPositions[deleteIndex];
            this.lineIds = ArrayUtil.remove(this.lineIds, position);
            this.lineRefs = ArrayUtil.remove(this.lineRefs, position);
            this.lineOffsets = ArrayUtil.remove(this.lineOffsets, position * 2);
            this.lineOffsets = ArrayUtil.remove(this.lineOffsets, position * 2);
            this.save(false);
         }
      }
   }

   public TextIndexStore() {
      // Both database names share AppState.dbSuffix.
      this.gtDbName = "GTDB" + AppState.dbSuffix;
      this.pnDbName = "PNDB" + AppState.dbSuffix;
      // The arrays start empty before load because load may call save(true), which serializes
      // them.
      this.lineIds = new int[0];
      this.lineOffsets = new int[0];
      this.lineRefs = new int[0];
      this.searchPos = 0;
      this.load();
   }
}
