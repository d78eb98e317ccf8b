/*
 * Static helpers shared by the library: wrapping JSON parse errors in CaldanexException, reading
 * the SIM's IMSI and line number, showing dialogs, and file chores under external storage. Only
 * the progress helpers hold state, one static dialog that showProgress replaces and closeProgress
 * dismisses.
 */
package com.caldanex.open.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.caldanex.open.model.CaldanexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类: JSON 转换, 手机信息, 对话框以及文件操作
 */
public class Util {
	/** 当前显示的进度框, 同一时间只有一个 */
	private static ProgressDialog mProgress;

	public static JSONObject stringToJSONObject(String str) throws CaldanexException {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			// The failing text goes into the message to show what could not be parsed.
			throw new CaldanexException("JSONException occurs when parsing: " + str, e);
		}
	}

	public static JSONArray stringToJSONArray(String str) throws CaldanexException {
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs when parsing: " + str, e);
		}
	}

	/**
	 * 手机卡的 IMSI, 需要 READ_PHONE_STATE 权限
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	public static void showProgress(Context context, String title, String message,
			boolean indeterminate, boolean cancelable) {
		// Closing first means a second call never leaves the earlier dialog on screen without a
		// reference to it.
		closeProgress();
		mProgress = ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void closeProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		// Cleared even when the dialog was already dismissed, so a later close does nothing.
		mProgress = null;
	}

	public static void showDialog(Activity activity, String title, String message, int icon, String button) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(button, null).show();
	}

	/**
	 * 链接最后一段中最后一个 '.' 之后的文字, 不含查询串; 没有 '.' 时返回链接本身
	 */
	public static String getLinkPostfix(String link) {
		String path = link;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// For a/b/book.txt?x=1 the path is a/b/book.txt, the name book.txt and the result txt; a
		// name without a dot gives back the whole link.
		return dot >= 0 ? name.substring(dot + 1) : link;
	}

	/**
	 * 在 sdcard 下建立目录
	 */
	public static boolean createFolder(String path) {
		File folder = new File(getSdcardPath() + "/" + path);
		// True when the folder already exists or was created along with any missing parents.
		return folder.isDirectory() || folder.mkdirs();
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 去掉文件名中的标点, 使其可以用作文件名
	 */
	public static String filtratePunctuation(String name) {
		// Removes each Unicode punctuation character, so "a.b,c!" becomes "abc"; symbols such as +
		// or $ stay.
		return name.replaceAll("\\p{P}", "");
	}

	public static boolean copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			// Copies in 4 KB chunks; an existing target is overwritten, and false means an I/O
			// error somewhere along the way.
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	/**
	 * 把文件的修改时间设为现在
	 */
	public static boolean updateFileTime(String dir, String name) {
		// False when the file is missing or its time cannot be changed.
		return new File(dir, name).setLastModified(System.currentTimeMillis());
	}

	/**
	 * 文件的修改时间, 毫秒
	 */
	public static long getFileTime(String dir, String name) {
		// Gives 0 when the file does not exist.
		return new File(dir, name).lastModified();
	}
}
