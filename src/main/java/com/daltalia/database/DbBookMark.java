/*
 * Stores bookmarks in one SQLite table, each a numbered row with x and y positions, a name and a
 * second text, on a writable database opened in the constructor. It offers insert, find by number,
 * list all, update and delete. Each operation catches its own exceptions, logs them and returns a
 * neutral value (-1, null or 0), so callers detect failure from the return value. The cursor
 * readers use fixed indices that follow the order of their columns arrays.
 */
package com.daltalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class DbBookMark extends SQLiteOpenHelper{
	private static final String TAG = DbBookMark.class.getSimpleName();
	static final String NAME="DaltaLia2";
	// The table is named after this class
	static final String TABLE=TAG;
	static final String DATABASE= NAME + ".db";
	/**
	 * Raising this makes onUpgrade drop and recreate the table on existing installs, discarding
	 * the stored bookmarks.
	 */
	static final int VERSION = 3;
	public static final String COLUMN_NO="NO";
	public static final String COLUMN_XPOS="XPOS";
	public static final String COLUMN_YPOS="YPOS";
	public static final String COLUMN_NAME="NAME";
	public static final String COLUMN_ANOTHER="ANOTHER";
		/**
		 * IF NOT EXISTS lets the constructor run this on every open without failing once onCreate
		 * has built the table.
		 */
		final String SQL_CREATE_TABLE="Create table IF NOT EXISTS "+ TABLE +
											" (" + COLUMN_NO + " integer primary key autoincrement," +
											COLUMN_XPOS + " integer not null," +
											COLUMN_YPOS + " integer not null," +
											COLUMN_NAME + " text," +
											COLUMN_ANOTHER + " text" + ");";
		/**
		 * Plain row holder; no is filled from the database and is not written on insert, where
		 * autoincrement assigns it.
		 */
		public static class ItemBookMark{
			public int no=0;
			public int xpos=0;
			public int ypos=0;
			public String Name="";
			public String Another="";
		}
		Vector<ItemBookMark> list = new Vector<ItemBookMark>();
		private SQLiteDatabase mDataBase;
		public DbBookMark(Context context) {
			super(context, DATABASE, null, VERSION);
			// Opening the database runs onCreate or onUpgrade first when the file is new or older
			// than VERSION.
			mDataBase = this.getWritableDatabase();
			mDataBase.execSQL(SQL_CREATE_TABLE);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// If the drop throws (for example, the table is absent), onCreate is skipped; the
				// constructor's create statement then builds the table.
				db.execSQL("drop table " + TABLE + ";");
				onCreate(db);
			} catch (Exception e) {
				this.log("Upgrade DataBase Exception", e.getCause());
			}
		}

		public long insert(ItemBookMark item) {
			long rowid = -1;
			try {
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_XPOS, item.xpos);
				cv.put(COLUMN_YPOS, item.ypos);
				cv.put(COLUMN_NAME, item.Name);
				cv.put(COLUMN_ANOTHER, item.Another);
				// SQLiteDatabase.insert returns the new row id, or -1 on failure, the same value
				// returned when an exception is caught.
				rowid = mDataBase.insert(TABLE, null, cv);
				this.log("Data Insert => no : " + rowid);
			} catch (Exception e) {
				this.log("Data Insert Exception!", e.getCause());
			}
			return rowid;
		}

		public ItemBookMark find(int no) {
			ItemBookMark item = null;
			Cursor c = null;
			try {
				String[] columns = { COLUMN_NO, COLUMN_XPOS, COLUMN_YPOS, COLUMN_NAME, COLUMN_ANOTHER };
				String[] args = null;
				String where = COLUMN_NO + "=" + no;
				c = mDataBase.query(TABLE, columns, where, args, null, null, null);
				// NO is the primary key, so at most one row matches; with no match, item stays
				// null.
				if (c.getCount() > 0) {
					// Guards the fixed indices 0 to 4 used by the getters below.
					if (c.getColumnCount() == columns.length) {
						while (c.moveToNext()) {
							Log.e("Test2", "no : " + c.getInt(0) + ", xpos = " + c.getInt(1) + " Name = " + c.getString(3) + " Another = " + c.getString(4));
							item = new ItemBookMark();
							item.no = c.getInt(0);
							item.xpos = c.getInt(1);
							item.ypos = c.getInt(2);
							item.Name = c.getString(3);
							item.Another = c.getString(4);
						}
					}
				}
			} catch (Exception e) {
				this.log("Data Find Exception!", e.getCause());
			} finally {
				// Closing in finally releases the cursor even when reading a row throws.
				if (c != null && c.isClosed() == false) {
					c.close();
				}
			}
			return item;
		}

		public Vector<ItemBookMark> getItems() {
			// Stays null only if the query throws; an empty table yields an empty list.
			Vector<ItemBookMark> list = null;
			Cursor c = null;
			try {
				String[] columns = { COLUMN_NO, COLUMN_XPOS, COLUMN_YPOS, COLUMN_NAME, COLUMN_ANOTHER };
				c = mDataBase.query(TABLE, columns, null, null, null, null, null);
				list = new Vector<ItemBookMark>();
				if (c.getColumnCount() == columns.length) {
					while (c.moveToNext()) {
						ItemBookMark item = new ItemBookMark();
						item.no = c.getInt(0);
						item.xpos = c.getInt(1);
						item.ypos = c.getInt(2);
						item.Name = c.getString(3);
						item.Another = c.getString(4);
						list.add(item);
					}
				}
			} catch (Exception e) {
				this.log("Get Items Exception!", e.getCause());
			} finally {
				if (c != null && c.isClosed() == false) {
					c.close();
				}
			}
			return list;
		}

		public int update(ItemBookMark item) {
			int rowcount = 0;
			try {
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_XPOS, item.xpos);
				cv.put(COLUMN_YPOS, item.ypos);
				cv.put(COLUMN_NAME, item.Name);
				cv.put(COLUMN_ANOTHER, item.Another);
				String where = COLUMN_NO + "=" + item.no;
				// Rows are matched on item.no, so an item whose number has no row changes nothing
				// and returns 0.
				rowcount = mDataBase.update(TABLE, cv, where, null);
				this.log("Data Update => RowCount : " + rowcount);
			} catch (Exception e) {
				this.log("Data Update Exception!", e.getCause());
			}
			return rowcount;
		}

		public int delete(int no) {
			int rowcount = 0;
			try {
				String where = COLUMN_NO + "=" + no;
				// Returns the number of rows removed, 0 when no row has that number.
				rowcount = mDataBase.delete(TABLE, where, null);
				this.log("Data Delete => RowCount : " + rowcount);
			} catch (Exception e) {
				this.log("Data Delete Exception!", e.getCause());
			}
			return rowcount;
		}

		private void log(String message) {
			Log.i(TAG, message);
		}

		/**
		 * Callers pass e.getCause(), which is null for exceptions without a cause, so only the
		 * message is logged then.
		 */
		private void log(String message, Throwable th) {
			Log.e(TAG, message, th);
		}
	}
