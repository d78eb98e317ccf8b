/*
 * A generic ContentProvider over one SQLite table. In onCreate, a subclass's init() must set the
 * authority and table name through the setters before the two URI patterns are registered. A URI
 * of the form "authority/table" matches MULTIPLE, and "authority/table/#" matches SINGLE. For
 * single-row URIs, query, update and delete combine the row id with any caller selection. Every
 * insert, update and delete notifies observers of the affected URI.
 */
package com.caldanex.open.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class BaseContentProvider extends ContentProvider {

	/**
	 * 匹配单行的int值
	 */
	private static final int SINGLE = 1; // record
	/**
	 * 匹配多行的int值
	 */
	private static final int MULTIPLE = 2; // table

	/**
	 * 匹配的对象
	 */
	private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * 数据库帮助对象
	 */
	private DBHelper dbOpenHelper;

	// 用户属性
	/**
	 * 匹配的authority
	 */
	private String authority;
	/**
	 * 表名
	 */
	private String tableName;

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 子类必须实现的抽象方法
	 */
	public abstract void init();

	@Override
	public boolean onCreate() {
		// a 定义authority 以及表名 b 完成DatabaseHelper对象的创建
		init();
		// Uses the authority and tableName that init() has just set. A subclass that sets neither
		// registers patterns without them.
		matcher.addURI(authority, tableName, MULTIPLE);
		matcher.addURI(authority, tableName + "/#", SINGLE); // ContentURI
		dbOpenHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		switch (matcher.match(uri)) {
		case SINGLE:
			long id = ContentUris.parseId(uri);
			// For ".../download/5" with the selection "status=1", the condition becomes "_id = 5
			// and (status=1)".
			String where = "_id = " + id;
			if (selection != null && !"".equals(selection)) {
				where = where + " and (" + selection + ")";
			}
			// 把uri转换成where条件
			return db.query(tableName, projection, where, selectionArgs, null,
					null, sortOrder);
		case MULTIPLE:
			return db.query(tableName, projection, selection, selectionArgs,
					null, null, sortOrder);
		default:
			// Any URI outside the two registered patterns is rejected rather than run against the
			// table.
			throw new IllegalArgumentException("Unkown Uri:" + uri);

		}
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case SINGLE:
			return "vnd.android.cursor.item/" + tableName;
		case MULTIPLE:
			return "vnd.android.cursor.dir/" + tableName;
		default:
			throw new IllegalArgumentException("Unkown Uri:" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, and that value is then appended to the
		// returned URI.
		long id = 0;
		switch (matcher.match(uri)) {
		case SINGLE:
			id = db.insert(tableName, "_id", values);
			String strUri = uri.toString();
			// The trailing id segment is dropped, so ".../download/5" becomes ".../download". The
			// id given in the URI is ignored, and the row gets the id the database assigns.
			Uri tableUri = Uri.parse(strUri.substring(0,
					strUri.lastIndexOf("/")));
			getContext().getContentResolver().notifyChange(tableUri, null);
			return ContentUris.withAppendedId(tableUri, id);

		case MULTIPLE:
			id = db.insert(tableName, "_id", values);
			// 通知注册在这个URI上的监听器
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);

		default:
			throw new IllegalArgumentException("Unkown Uri:" + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		int num = 0;
		switch (matcher.match(uri)) {
		case SINGLE:
			long id = ContentUris.parseId(uri);
			String where = "_id=" + id;
			if (selection != null && !"".equals(selection)) {
				where = where + " and (" + selection + ")";
			}
			num = db.delete(tableName, where, selectionArgs);
			break;
		case MULTIPLE:
			num = db.delete(tableName, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unkown Uri:" + uri);

		}
		// Observers are notified even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		int num = 0;
		switch (matcher.match(uri)) {
		case SINGLE:

			long id = ContentUris.parseId(uri);
			// The id comes from the last path segment, so the update is limited to that row within
			// any extra selection.
			String where = "_id=" + id;
			if (selection != null && !"".equals(selection)) {
				where = where + " and (" + selection + ")";
			}
			num = db.update(tableName, values, where, selectionArgs);
			break;
		case MULTIPLE:
			num = db.update(tableName, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unkown Uri:" + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}
}
