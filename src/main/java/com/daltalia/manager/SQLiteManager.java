package com.daltalia.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the stored sign-in: the phone (CHP), the device auth code (AUTH_CODE) and the auth number
 * the server gave (AUTH_NUM), one row per key.
 */
public class SQLiteManager extends SQLiteOpenHelper {
	private static final String DATABASE = "DaltaLiaAuth.db";
	/**
	 * onUpgrade does nothing, so raising VERSION leaves the existing table and rows as they are.
	 */
	private static final int VERSION = 1;
	private static final String TABLE = "AUTH";
	private static SQLiteManager instance;

	public static SQLiteManager getInstance(Context context) {
		if (instance == null) {
			instance = new SQLiteManager(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteManager(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// KEY is the primary key, so each key has one row, which replace relies on.
		db.execSQL("create table " + TABLE + " (KEY text primary key, VALUE text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the stored value, or "" when the key was never stored.
	 */
	public String find(String key) {
		String value = "";
		Cursor c = getReadableDatabase().rawQuery(
				"select VALUE from " + TABLE + " where KEY = ?", new String[] { key });
		if (c.moveToFirst()) {
			// VALUE is not null, so a stored key never reads back as null.
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	/**
	 * Replaces the stored sign-in with the given one.
	 */
	public void insert(String phone, String authCode, String authNum) {
		// Each key is written on its own, and each write replaces only that key's row.
		SQLiteDatabase db = getWritableDatabase();
		put(db, "CHP", phone);
		put(db, "AUTH_CODE", authCode);
		put(db, "AUTH_NUM", authNum);
	}

	private void put(SQLiteDatabase db, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("KEY", key);
		cv.put("VALUE", value);
		// replace drops any row with the same KEY and inserts the new one.
		db.replace(TABLE, null, cv);
	}
}
