package com.elsavio.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarel.config.SessionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The call log table welrarel_call_log. callee_type is 2 for a VoIP call and 3 for a regular
 * one, which getCallLogs filters on; 1 asks for all rows.
 */
public class CallLogDatabase extends SQLiteOpenHelper {

	private static final String TABLE = "welrarel_call_log";

	public CallLogDatabase(Context context) {
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "callee_name TEXT, callee_number TEXT, callee_type INTEGER, "
				+ "callee_number_typ TEXT, callee_date_time TEXT, callee_duration TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Adds one call; returns its _id.
	 */
	public long addCallLog(String name, String number, int type, String numberType,
			String dateTime, String duration) {
		ContentValues values = new ContentValues();
		values.put("callee_name", name);
		values.put("callee_number", number);
		values.put("callee_type", type);
		values.put("callee_number_typ", numberType);
		values.put("callee_date_time", dateTime);
		values.put("callee_duration", duration);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE, null, values);
		db.close();
		return id;
	}

	public void deleteCallLogByLocalId(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, "_id = ?", new String[] { Integer.toString(id) });
		db.close();
	}

	/**
	 * Rows newest first: 1 all, 2 VoIP, 3 regular.
	 */
	public List<SessionInfo> getCallLogs(int type) {
		List<SessionInfo> list = new ArrayList<SessionInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = type == 1
				? db.query(TABLE, null, null, null, null, null, "_id DESC")
				: db.query(TABLE, null, "callee_type = ?", new String[] { Integer.toString(type) },
						null, null, "_id DESC");
		while (cursor.moveToNext()) {
			SessionInfo info = new SessionInfo();
			info.id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.name = cursor.getString(cursor.getColumnIndex("callee_name"));
			info.number = cursor.getString(cursor.getColumnIndex("callee_number"));
			info.callType = cursor.getInt(cursor.getColumnIndex("callee_type"));
			info.numberType = cursor.getString(cursor.getColumnIndex("callee_number_typ"));
			info.dateTime = cursor.getString(cursor.getColumnIndex("callee_date_time"));
			info.duration = cursor.getString(cursor.getColumnIndex("callee_duration"));
			list.add(info);
		}
		cursor.close();
		db.close();
		return list;
	}
}
