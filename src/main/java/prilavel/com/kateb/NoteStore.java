/*
 * Keeps note titles and note data in one SQLite database named NoteDB followed by
 * AppState.dbSuffix. The row with the first id from queryIds holds a 4-byte count followed by each
 * title and a separator byte. addNote appends an empty row and deleteNote removes slot index + 1,
 * so note i pairs with slot i + 1. The constructor parses the title row into notes, and each title
 * change rewrites it through saveNotes.
 */
package prilavel.com.kateb;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NoteStore {
	private int noteCount = 0;
	private byte[][] notes = new byte[0][];
	private final String dbName = new StringBuilder("NoteDB").append(AppState.dbSuffix).toString();
	private SQLiteDatabase database;
	/**
	 * Titles must not contain this byte, since loadNotes ends each title at it.
	 */
	private byte separator = -20;
	private SqliteStore dbHelper;
	public NoteStore() {
		loadNotes();
	}
	
	private void loadNotes() {
		int i, noteLength, pos;
		dbHelper = new SqliteStore();
		database = dbHelper.open(dbName);
		try {
			//first time
			if(SqliteStore.countRows(database) == 0) {
				//set noteCount = 0
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				new DataOutputStream(byteStream).writeInt(noteCount);
				
				byte[] buff = byteStream.toByteArray();
				SqliteStore.insertRow(database, buff);
			}
			
			int[] idx = SqliteStore.queryIds(database);
			byte[] buff = SqliteStore.queryRow(database, idx[0]);
			
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buff);
			noteCount = (new DataInputStream(byteStream)).readInt();
			notes = new byte[noteCount][];
			pos = 4;
			noteLength = 0;
			i = 0;
			// Walks the bytes after the count: [0,0,0,2, 5,6,-20, 7,-20] gives titles {5,6} and
			// {7}. The pos < buff.length test ends the last title even without a separator.
			while(i < noteCount) {
				while(pos < buff.length && buff[pos] != separator) {
					noteLength++;
					pos++;
				}
				notes[i] = new byte[noteLength];
				System.arraycopy(buff, pos - noteLength, notes[i], 0, noteLength);
				i++;
				pos++;
				noteLength = 0;
			}
		} catch(IOException io){
			io.printStackTrace();
		}
	}
	
	private void saveNotes() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(byteStream);
			ds.writeInt(noteCount);
			
			byte[] separatorChar = new byte[1];
			separatorChar[0] = separator;
			
			for(int i = 0; i < noteCount; i++) {
				ds.write(notes[i]);
				ds.write(separatorChar);
			}
			
			byte[] toWrite = byteStream.toByteArray();
			int[] dbIndices = SqliteStore.queryIds(database);
			SqliteStore.updateRow(database, toWrite, dbIndices[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void deleteNote(int index) {
		int i, n = 0;
		byte[][] old = notes;
		// Rebuilds the array without index; the row removed is slot index + 1 because slot 0 holds
		// the titles.
		notes = new byte[noteCount - 1][];
		for(i = 0; i < noteCount; i++) {
			if(i != index) {
				notes[n] = old[i];
				n++;
			}
		}
		noteCount--;
		int[] dbIndices = SqliteStore.queryIds(database);
		if(index + 1 < dbIndices.length) {
			int indexOfDbIndex = index + 1;
			SqliteStore.deleteRow(database, dbIndices[indexOfDbIndex]);
		}
		saveNotes();
	}
	
	public final void addNote(byte[] bytes) {
		noteCount++;
		byte[][] old = notes;
		notes = null;
		notes = new byte[noteCount][];
		System.arraycopy(old, 0, notes, 0, noteCount - 1);
		notes[noteCount - 1] = bytes;
		saveNotes();
		byte[] empty = {};
		// Adds an empty row so that queryIds gains a slot for the new note.
		SqliteStore.insertRow(database, empty);
	}
	
	public final void updateNote(byte[] bytes, int index) {
		notes[index] = bytes;
		saveNotes();
	}
	
	public final boolean saveNoteData(int index, byte[] bytes) {
		try {
			int[] dbIndices = SqliteStore.queryIds(database);
			// index is a database slot, not a title index; any exception, such as an index past
			// the end, returns false.
			SqliteStore.updateRow(database, bytes, dbIndices[index]);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public final byte[][] getNoteList() {
		byte[] header = new byte[] { 5, 88, 13, 32, 94, -33, 87, 25, 27, 0, 23, -33, 8, 11, 32, 11, -33, -51, -51, -51};
		
		// Row 0 is the fixed header and note i follows at row i + 1, the same slot that
		// loadNoteData reads.
		byte[][] noteList = new byte[noteCount + 1][];
		noteList[0] = header;
		for (int i = 0; i < noteCount; i++) {
			noteList[i + 1] = new byte[notes[i].length];
			System.arraycopy(notes[i], 0, noteList[i + 1], 0, notes[i].length);
		}
		return noteList;
	}
	
	public final void clearDatabase() {
		SqliteStore.closeDatabase(database);
	}
	
	public final byte[] loadNoteData(int index) {
		// This one-byte array is returned when the query throws.
		byte[] bytes = {-33};
		try {	
			int[] dbIndices = SqliteStore.queryIds(database);
			bytes = SqliteStore.queryRow(database, dbIndices[index]);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
