package com.free.mt2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookmarkDAO {

    public static final String SORT_TYPE_DESC = "DESC";

	public static final String SORT_TYPE_ASC = "ASC";

	private static final String TAG = "BookmarkDAO";

    private static final String DATABASE_NAME = "mt2_bookmark.db";
    private static final int DATABASE_VERSION = 1;

	private static final String BOOKMARK_TABLE_NAME = "bookmark";

    /**
     * Column order matters: callers read index 0 as _ID.
     */
    private static final String[] PROJECTION = new String[] {
    	Bookmark._ID,
    	Bookmark.URL,
    	Bookmark.ORG_URL,
    	Bookmark.TITLE,
    	Bookmark.BLOG,
    	Bookmark.DATE,
    	Bookmark.CREATE_DATE
    };

	private DatabaseHelper mDatabaseHelper;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public BookmarkDAO(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	/**
	 * ブックマークの追加をおこなう。
	 * @param values
	 * @return
	 */
	public boolean insert(ContentValues values) {
		// The create time is stamped only when the caller did not supply one. It uses the same
		// pattern that Common.formatDateTime parses.
		if (!values.containsKey(Bookmark.CREATE_DATE)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            values.put(Bookmark.CREATE_DATE, format.format(date));
        }

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		long result = db.insert(BOOKMARK_TABLE_NAME, null, values);
		// Each write opens and closes its own database handle.
		db.close();

		// SQLiteDatabase.insert returns -1 on failure, so a positive value means a new row id.
		return (result > 0);
	}

	/**
	 * ブックマークの編集をおこなう。
	 * @param id
	 * @param values
	 * @return
	 */
	public boolean update(long id, ContentValues values) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		int count = db.update(BOOKMARK_TABLE_NAME, values, Bookmark._ID + " = ?", new String[]{String.valueOf(id)});
		db.close();

		return (count > 0);
	}

	/**
	 * ブックマークのデータ取得をおこなう。
	 * @param db
	 * @param sortType
	 * @param orderType
	 * @return
	 */
	public Cursor query(SQLiteDatabase db, String sortType, String orderType) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(BOOKMARK_TABLE_NAME);

        Cursor c = qb.query(
            db,            // The database to query
            PROJECTION,    // The columns to return from the query
            null,          // The columns for the where clause
            null,          // The values for the where clause
            null,          // don't group the rows
            null,          // don't filter by row groups
            sortType + " " + orderType              // The sort order
        );

        return c;
	}

	/**
	 * ブックマークのURLデータ取得をおこなう。
	 * @param db
	 * @param url
	 * @return
	 */
	public Cursor queryUrl(SQLiteDatabase db, String url) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(BOOKMARK_TABLE_NAME);

        Cursor c = qb.query(
            db,            // The database to query
            PROJECTION,    // The columns to return from the query
            Bookmark.URL + " = ? ",          // The columns for the where clause
            new String[]{url},          // The values for the where clause
            null,          // don't group the rows
            null,          // don't filter by row groups
            null              // The sort order
        );

        return c;
	}

	/**
	 * ブックマークの削除をおこなう。
	 * @return
	 */
	public boolean delete() {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int count = db.delete(BOOKMARK_TABLE_NAME, null, null);
		db.close();

		return (count > 0);
	}

	/**
	 * ブックマークの削除をおこなう。
	 * @param id
	 * @return
	 */
	public boolean delete(long id) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int count = db.delete(BOOKMARK_TABLE_NAME, Bookmark._ID + " = ?", new String[]{String.valueOf(id)});
		db.close();

		return (count > 0);
	}

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "CREATE TABLE");
            // DATE columns have numeric affinity in SQLite; text values such as "yyyy-MM-dd
            // HH:mm:ss" are still stored as text.
            db.execSQL("CREATE TABLE " + BOOKMARK_TABLE_NAME + " ("
                    + Bookmark._ID + " INTEGER PRIMARY KEY,"
                    + Bookmark.URL + " TEXT,"
                    + Bookmark.ORG_URL + " TEXT,"
                    + Bookmark.TITLE + " TEXT,"
                    + Bookmark.BLOG + " TEXT,"
                    + Bookmark.DATE + " DATE,"
                    + Bookmark.CREATE_DATE + " DATE"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// TODO 未実装
        }
    }
}
