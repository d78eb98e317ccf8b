package com.caldanex.open.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.caldanex.open.util.DBModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadModel implements DBModel<DownloadFileInfo>{

	/**
	 * Table name, also used by DownloadProvider and as the last path segment of the content URI;
	 * the constants below it are column names.
	 */
	public static String DOWNLOAD = "download";
	public static String _ID = "_id";
	public static String FILENAME = "filename";
	public static String DOWNLOAD_PATH = "download_path";
	public static String LOCAL_PATH = "local_path";
	public static String COUNT_SIZE = "count_size";
	public static String CURRENT_SIZE = "current_size";
	public static String START_DATE = "start_date";
	public static String DOWNLOAD_STATUS = "download_status";
	public static String POSTFIX = "postfix";
	public static String SPEED = "speed";
	public static String DOWNLOAD_START_TIME = "download_start_time";
	public static String DOWNLOAD_END_TIME = "download_end_time";
	public static String CONTENT_TYPE = "content_type";
	public static String RANGE = "range";

	private Context mContext;
	/**
	 * Static and built only by the first constructor call; later instances reuse it, so all of
	 * them target the first context's package.
	 */
	private static String mUri;
	/**
	 * Static, so setmCategory on any instance changes what every instance returns.
	 */
	private static String mCategory;
	private ContentResolver mCResolver;

	public DownloadModel(Context context) {
		this.mContext = context;

		if (mUri == null || "".equals(mUri)) {
			mUri =  "content://" + context.getPackageName()+".authority/" + DOWNLOAD;
		}

		this.mCResolver = context.getContentResolver();
	}
	public String getmCategory() {
		return mCategory;
	}
	public void setmCategory(String category) {
		this.mCategory = category;
	}
	@Override
	public Uri save(DownloadFileInfo downloadFileInfo) {
		Uri url = Uri.parse(mUri);
		ContentValues values = new ContentValues();
		setContentValues(downloadFileInfo, values);
		return mCResolver.insert(url, values);
	}

	@Override
	public int update(DownloadFileInfo downloadFileInfo) {
		// The object must carry its row id, as objects from the query methods do; every column
		// that setContentValues fills is rewritten.
		Uri url = Uri.parse(mUri + "/" + downloadFileInfo.getId());
		ContentValues values = new ContentValues();
		setContentValues(downloadFileInfo, values);
		return mCResolver.update(url, values, null, null);
	}

	@Override
	public int delete(DownloadFileInfo downloadFileInfo) {
		Uri url = Uri.parse(mUri + "/" + downloadFileInfo.getId());
		return mCResolver.delete(url, null, null);
	}
	/**
	 * 根据书名和后缀判断下载任务是否已经存在
	 * @param filename
	 * @param postfix
	 * @return
	 */
	public int getCount(String filename,String postfix){
		Uri url = Uri.parse(mUri+"/");
		int count = 0;
		// Matches both filename and postfix through bound arguments; a null cursor counts as 0.
		Cursor c = mCResolver.query(url, null, "filename = ? and postfix = ?", new String[]{filename,postfix}, null);
		if(c!=null){
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public int deleteByUrl(String uri) {
		Uri url = Uri.parse(mUri + "/");
		// Removes every row whose download_path equals the given URL and returns the number of
		// rows deleted.
		return mCResolver.delete(url, DOWNLOAD_PATH +" = ?", new String[]{uri});
	}
	public int deleteAllUncompleted() {
		Uri url = Uri.parse(mUri + "/");
		// The status id is concatenated into the selection; rows with any status except COMPLETED
		// are deleted, including waiting and paused ones.
		return mCResolver.delete(url, DOWNLOAD_STATUS +" != " + TaskStatus.COMPLETED.getId(), null);
	}
	/**
	 * 通过查询条件，查询一条记录对象
	 * @param strUrl
	 * @return
	 */
	public DownloadFileInfo query(String strUrl) {

		Uri url = Uri.parse(mUri + "/");
		// Returns the first row with this download path, or null when none matches or reading
		// fails; the cursor is closed in cursorToDownloadFileInfo.
		Cursor c = mCResolver.query(url, null, DOWNLOAD_PATH + " = ? ",
				new String[] { strUrl }, null);
		return cursorToDownloadFileInfo(c);
	}
	
	/**
	 * 通过Id查询条件，查询一条记录对象
	 * @param id
	 * @return
	 */
	public DownloadFileInfo query(int id) {

		// The id goes into the URI path instead of a selection.
		Uri url = Uri.parse(mUri + "/" + id);
		Cursor c = mCResolver.query(url, null, null,
				null, null);
		return cursorToDownloadFileInfo(c);
	}


	/**
	 * Returns the open cursor over all rows; the caller has to close it.
	 */
	public Cursor queryReturnCursor() {
		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, null, null, null);
		return c;
	}
	/**
	 * 查询除了此状态的全部任务
	 * @param downloadStatus
	 * @return
	 */
	public List<DownloadFileInfo> queryExceptDownloadStatus(int downloadStatus,String columnSortOrder) {

		Uri url = Uri.parse(mUri);
		// The status is bound as a string argument, and columnSortOrder is passed straight through
		// as the ORDER BY text.
		Cursor c = mCResolver.query(url, null, DOWNLOAD_STATUS + " != ?",
				new String[]{downloadStatus+""}, columnSortOrder);
		return cursorToDownloadFileInfoList(c);
	}

	/**
	 * 查询此状态的全部任务，按开始时间倒序
	 * @return
	 */
	public List<DownloadFileInfo> queryByDownloadStatus(int downloadStatus) {

		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, DOWNLOAD_STATUS + " = ?",
				new String[]{downloadStatus+""}, DOWNLOAD_START_TIME + " desc");
		return cursorToDownloadFileInfoList(c);
	}

	/**
	 * 查询所有任务
	 * @return
	 */
	public List<DownloadFileInfo> query(String column,String sortOrder) {

		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, null,
				null,column + " " + sortOrder);
		return cursorToDownloadFileInfoList(c);
	}
	/**
	 * 查询所有任务
	 * @return
	 */
	public List<DownloadFileInfo> query() {

		// Returns every row unsorted; DownloadManagerCore uses it to rebuild its task maps.
		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, null,
				null, null);
		return cursorToDownloadFileInfoList(c);
	}


	/**
	 * 将游标转换成对象列表
	 * @param c
	 * @return
	 */
	private List<DownloadFileInfo> cursorToDownloadFileInfoList(Cursor c) {
		List<DownloadFileInfo> list = new ArrayList<DownloadFileInfo>();
		DownloadFileInfo fileInfo = null;
		// The cursor must not be null. An empty cursor gives an empty list, and the cursor is
		// always closed.
		try {
			while (c.moveToNext()) {
				fileInfo = setFileInfoFromCursor(c);
				list.add(fileInfo);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 将游标转换成对象
	 * @param c
	 * @return
	 */
	private DownloadFileInfo cursorToDownloadFileInfo(Cursor c) {
		DownloadFileInfo fileInfo = null;
		try {
			// Reads only the first row. A null cursor throws inside the try, the exception is
			// printed, and null is returned.
			if(c.moveToNext()) {
				fileInfo = setFileInfoFromCursor(c);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c!=null) {
				c.close();
				c = null;
			}
		}
		return fileInfo;
	}

	private DownloadFileInfo setFileInfoFromCursor(Cursor c) {
		// Looks each column up by name, so column order does not matter; the queries here use a
		// null projection, so every column is present.
		DownloadFileInfo fileInfo = new DownloadFileInfo();
		fileInfo.setId(c.getInt(c.getColumnIndex(_ID)));
		fileInfo.setCountSize(c.getLong(c.getColumnIndex(COUNT_SIZE)));
		fileInfo.setCurrentSize(c.getLong(c.getColumnIndex(CURRENT_SIZE)));
		fileInfo.setDownloadPath(c.getString(c.getColumnIndex(DOWNLOAD_PATH)));
		fileInfo.setDownloadStatus(c.getInt(c.getColumnIndex(DOWNLOAD_STATUS)));
		fileInfo.setFileName(c.getString(c.getColumnIndex(FILENAME)));
		fileInfo.setLocalPath(c.getString(c.getColumnIndex(LOCAL_PATH)));
		fileInfo.setStartDate(c.getLong(c.getColumnIndex(START_DATE)));
		fileInfo.setRange(c.getInt(c.getColumnIndex(RANGE)));
		fileInfo.setPostfix(c.getString(c.getColumnIndex(POSTFIX)));
		fileInfo.setStartTime(c.getString(c.getColumnIndex(DOWNLOAD_START_TIME)));
		fileInfo.setEndTime(c.getString(c.getColumnIndex(DOWNLOAD_END_TIME)));
		fileInfo.setContentType(c.getString(c.getColumnIndex(CONTENT_TYPE)));
		return fileInfo;
	}

	
	/**
	 * 设置值
	 * @param downloadFileInfo
	 * @param values
	 */
	public void setContentValues(DownloadFileInfo downloadFileInfo,
			ContentValues values) {
		
		// Writes the object's fields under their column names; the row id is not included, because
		// update and delete carry it in the URI.
		values.put(FILENAME, downloadFileInfo.getFileName());
		values.put(DOWNLOAD_PATH, downloadFileInfo.getDownloadPath());
		values.put(LOCAL_PATH, downloadFileInfo.getLocalPath());
		values.put(COUNT_SIZE, downloadFileInfo.getCountSize());
		values.put(CURRENT_SIZE, downloadFileInfo.getCurrentSize());
		values.put(START_DATE, downloadFileInfo.getStartDate());
		values.put(CONTENT_TYPE, downloadFileInfo.getContentType());
		values.put(DOWNLOAD_STATUS, downloadFileInfo.getDownloadStatus());
		values.put(POSTFIX, downloadFileInfo.getPostfix());
		values.put(DOWNLOAD_START_TIME, downloadFileInfo.getStartTime());
		values.put(DOWNLOAD_END_TIME, downloadFileInfo.getEndTime());
	
	}

}
