/*
 * Opens the SQLite database "caldanex.db" at schema version 2 and defines the download table. Its
 * columns come from DownloadModel's names, and most of them are stored as varchar(100) text. An
 * upgrade drops the table and creates it again.
 */
package com.caldanex.open.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldanex.open.download.DownloadModel;

/**
 * class DBHelper
 * 处理sqlite数据库
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "caldanex.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which deletes every stored
	 * download row.
	 */
	private static final int VERSION = 2;

	public DBHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {	
		String sql = "CREATE TABLE IF NOT EXISTS " + DownloadModel.DOWNLOAD
				+ " ("
				+ DownloadModel._ID + " integer primary key autoincrement, "
				+ DownloadModel.FILENAME + " varchar(100), "
				+ DownloadModel.DOWNLOAD_PATH + " varchar(100), "
				+ DownloadModel.LOCAL_PATH + " varchar(100), "
				+ DownloadModel.COUNT_SIZE + " varchar(100), "
				+ DownloadModel.CURRENT_SIZE + " varchar(100), "
				+ DownloadModel.START_DATE + " varchar(100), "
				+ DownloadModel.DOWNLOAD_STATUS + " integer, "
				+ DownloadModel.POSTFIX + " varchar(100), "
				+ DownloadModel.SPEED + " varchar(100), "
				+ DownloadModel.CONTENT_TYPE + " varchar(100), "
				+ DownloadModel.DOWNLOAD_START_TIME + " varchar(100), "
				+ DownloadModel.DOWNLOAD_END_TIME + " varchar(100), "
				+ DownloadModel.RANGE + " integer "
				+ ") " ;
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old rows are discarded rather than migrated, whatever oldVersion is.
		db.execSQL("DROP TABLE IF EXISTS " + DownloadModel.DOWNLOAD);
		onCreate(db);
	}
}
