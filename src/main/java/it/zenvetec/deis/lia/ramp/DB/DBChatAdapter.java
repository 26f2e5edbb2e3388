/*
 * Keeps a local SQLite store of selectable own-status labels and of per-node status pairs, behind
 * an adapter that wraps an SQLiteOpenHelper. A caller constructs the adapter, calls open() to load
 * the writable database into the shared db field, uses the insert, update, delete and select
 * methods, and finally calls close(). Every data method dereferences db, so calling one before
 * open() fails. On first creation the helper seeds four status labels and four node rows, all
 * nodes starting at OFFLINE, and the array methods flatten query cursors into String arrays.
 */
package it.zenvetec.deis.lia.ramp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBChatAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_STATUS = "stato";
	public static final String KEY_NODEID = "nodeid";

	private static final String TAG = "DBChatAdapter";

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "ChatDB";
	private static final String TABLE_MYSTATUS = "mystatus";
	private static final String TABLE_NODESTATUS = "nodestatus";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_MYSTATUS_CREATE = "create table "
			+ TABLE_MYSTATUS + " (_id integer primary key autoincrement, "
			+ "stato text not null);";

	private static final String DATABASE_NODESTATUS_CREATE = "create table "
			+ TABLE_NODESTATUS + " (_id integer primary key autoincrement, "
			+ "nodeid text not null, stato text not null);";

	private final Context context;

	/**
	 * Creates and seeds both tables on first open. On any version change it drops and recreates
	 * them, so raising DATABASE_VERSION discards all stored rows and restores only the seed rows.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Autoincrement assigns _id in insertion order, so on a fresh database ONLINE is 1,
			// OFFLINE 2, AWAY 3 and "..." 4; these are the values updateMyStatus and
			// deleteMyStatus address by rowId.
			db.execSQL(DATABASE_MYSTATUS_CREATE);
			db.execSQL(DATABASE_NODESTATUS_CREATE);
			db.execSQL("INSERT INTO " + TABLE_MYSTATUS + " (" + KEY_STATUS
					+ ") VALUES (?)", new Object[] { "ONLINE" });
			db.execSQL("INSERT INTO " + TABLE_MYSTATUS + " (" + KEY_STATUS
					+ ") VALUES (?)", new Object[] { "OFFLINE" });
			db.execSQL("INSERT INTO " + TABLE_MYSTATUS + " (" + KEY_STATUS
					+ ") VALUES (?)", new Object[] { "AWAY" });
			db.execSQL("INSERT INTO " + TABLE_MYSTATUS + " (" + KEY_STATUS
					+ ") VALUES (?)", new Object[] { "..." });
			db.execSQL("INSERT INTO " + TABLE_NODESTATUS + " (" + KEY_NODEID
					+ "," + KEY_STATUS + ") VALUES (?,?)", new Object[] {
					"PcFisso", "OFFLINE" });
			db.execSQL("INSERT INTO " + TABLE_NODESTATUS + " (" + KEY_NODEID
					+ "," + KEY_STATUS + ") VALUES (?,?)", new Object[] { "vm",
					"OFFLINE" });
			db.execSQL("INSERT INTO " + TABLE_NODESTATUS + " (" + KEY_NODEID
					+ "," + KEY_STATUS + ") VALUES (?,?)", new Object[] {
					"VmFisso", "OFFLINE" });
			db.execSQL("INSERT INTO " + TABLE_NODESTATUS + " (" + KEY_NODEID
					+ "," + KEY_STATUS + ") VALUES (?,?)", new Object[] {
					"ospite", "OFFLINE" });
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYSTATUS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NODESTATUS);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 *
	 * @param ctx
	 *            the Context within which to work
	 */
	public DBChatAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Open the chat database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DBChatAdapter open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate if it is missing, or runs
		// onUpgrade if the stored version differs; the returned handle is kept for all later
		// calls.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the database the helper opened, but db still references that closed handle, so
		// open() must be called again before any further data call.
		DBHelper.close();
	}

	// INSERT METHOD
	public long insertMyStatus(String stato) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_STATUS, stato);
		// Returns the new row id, or -1 when the insert fails, for example when stato is null and
		// violates the not null column.
		return db.insert(TABLE_MYSTATUS, null, initialValues);
	}

	/**
	 * Unlike insertMyStatus, this returns nothing and throws on failure through execSQL. Duplicate
	 * node ids are accepted, since nodeid has no unique constraint.
	 */
	public void insertNewNode(String nodeid, String status) {
		db.execSQL("INSERT INTO " + TABLE_NODESTATUS + " (" + KEY_NODEID + ","
				+ KEY_STATUS + ") VALUES (?,?)", new Object[] { nodeid, status });
	}

	// DELETE DATA METHOD
	public boolean deleteNode(String nodeId) {

		// Removes every row with the given node id, so all duplicates go at once; returns true
		// when at least one row was deleted.
		return db
				.delete(TABLE_NODESTATUS, KEY_NODEID + "= ?",
						new String[] { String.valueOf(nodeId) }) > 0;
	}

	// UPDATE DATA METHOD
	public boolean updateNodeStatus(int nodeId, String status) {
		// The where clause compares nodeid to the decimal text of the int, so passing 7 updates
		// only rows whose nodeid is exactly "7", and non-numeric ids such as "vm" never match.
		String nodeIdS = String.valueOf(nodeId);
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		return db.update(TABLE_NODESTATUS, args, KEY_NODEID + "= '" + nodeIdS
				+ "'", null) > 0;
	}

	public boolean deleteMyStatus(long rowId) {
		return db.delete(TABLE_MYSTATUS, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// SELECT METHOD
	public Cursor getAllMyStatus() {
		return db.query(TABLE_MYSTATUS, new String[] { KEY_ROWID, KEY_STATUS },
				null, null, null, null, null);
	}

	// SELECT METHOD
	public Cursor getAllNodeStatus() {
		return db.query(TABLE_NODESTATUS, new String[] { KEY_ROWID, KEY_NODEID,
				KEY_STATUS }, null, null, null, null, null);
	}

	// SELECT METHOD
	public String[] getAllMyStatusArray() {
		// Fills one slot per cursor row with column 1, which is stato because the projection is
		// _id then stato. An empty table yields a zero-length array, because moveToFirst returns
		// false.
		Cursor c = getAllMyStatus();
		int len = c.getCount();
		String[] stati = new String[len];
		int i = 0;
		if (c.moveToFirst()) {
			do {
				stati[i] = c.getString(1);
				i++;
			} while (c.moveToNext());

		}
		c.close();
		return stati;
	}

	// SELECT METHOD
	public String[] getAllNodeStatusArray() {
		// Column 1 is nodeid and column 2 is stato, so the seeded row yields "PcFisso:OFFLINE".
		Cursor c = getAllNodeStatus();
		int len = c.getCount();
		String[] stati = new String[len];
		int i = 0;
		if (c.moveToFirst()) {
			do {
				stati[i] = c.getString(1) + ":" + c.getString(2);
				i++;
			} while (c.moveToNext());

		}
		c.close();
		return stati;
	}

	// SELECT METHOD
	public String[] getAllNodeArray() {
		// Runs the same query as getAllNodeStatusArray but keeps only column 1, the node ids, in
		// the order the query returns them.
		Cursor c = getAllNodeStatus();
		int len = c.getCount();
		String[] stati = new String[len];
		int i = 0;
		if (c.moveToFirst()) {
			do {
				stati[i] = c.getString(1);
				i++;
			} while (c.moveToNext());

		}
		c.close();
		return stati;
	}

	// UPDATE DATA METHOD
	public boolean updateMyStatus(long rowId, String status) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		// Returns false when no row has that rowId, for instance after deleteMyStatus has removed
		// it.
		return db.update(TABLE_MYSTATUS, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
