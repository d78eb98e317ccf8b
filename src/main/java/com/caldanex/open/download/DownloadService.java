/*
 * Handles start commands that carry a URL, a flag and a file name, and turns each flag into a call
 * on DownloadManagerCore. A start flag first looks up DownloadModel by URL: if there is no record
 * it saves a new one and adds a task, and if there is one it marks it running and restarts the
 * task. Pause and delete flags act on the one URL, while delete-all clears every unfinished task.
 * onDestroy saves task status and clears the shared task map.
 */
package com.caldanex.open.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class DownloadService extends Service {
	public static final String URI = "uri";
	public static final String FLAG = "flag";
	public static final String FILENAME = "filename";
	public static final String POSTFIX = "postfix";
	public static final String CONTENTURI = "contentUri";
	private DownloadModel mDbService;
	private DownloadManagerCore mDownloadManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDbService = new DownloadModel(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// An intent without extras makes getExtras() return null, and a non-String extra fails
			// the cast; both exceptions are swallowed at the catch, so the command does nothing.
			String uri = (String) intent.getExtras().get(URI);
			String flag = (String) intent.getExtras().get(FLAG);
			String filename = (String) intent.getExtras().get(FILENAME);
			// The model built in onCreate is handed to DownloadManagerCore on every command before
			// the instance is fetched.
			DownloadManagerCore.setDownloadModel(mDbService);
			mDownloadManager = DownloadManagerCore.getInstance(this);
			if (uri != null) {
				// equals is called on the description, so a null flag matches no branch.
				if (TaskStatus.START.getDescription().equals(flag)
						&& mDbService != null) {

					// 是否有该下载路径的下载记录
					DownloadFileInfo downloadFileInfo = mDbService.query(uri);

					// New URL: a task is added only when save returned a row URI, so a failed
					// insert starts nothing.
					if (downloadFileInfo == null) {
						downloadFileInfo = new DownloadFileInfo();
						downloadFileInfo.setFileName(filename);
						downloadFileInfo.setDownloadPath(uri);
						downloadFileInfo.setPostfix("");
						downloadFileInfo.setDownloadStatus(TaskStatus.RUNNING
								.getId());
						// The same moment is kept twice, as a decimal string of milliseconds and
						// as the raw long.
						downloadFileInfo.setStartTime(System
								.currentTimeMillis() + "");
						downloadFileInfo.setStartDate(System
								.currentTimeMillis());
						Uri rowUri = mDbService.save(downloadFileInfo);
						if (rowUri != null) {
							mDownloadManager.addDownloadTask(filename, uri);
						}
					} else {
						// Known URL: the stored record is set to running and written back, then
						// startDownloadTask is used rather than addDownloadTask.
						downloadFileInfo.setDownloadStatus(TaskStatus.RUNNING
								.getId());
						mDbService.update(downloadFileInfo);
						mDownloadManager.startDownloadTask(filename, uri);
					}
				} else if (TaskStatus.PAUSED.getDescription().equals(flag)) {
					mDownloadManager.pauseDownloadTask(uri);
				} else if (TaskStatus.DELETE.getDescription().equals(flag)) {
					mDownloadManager.removeOneUnCompleted(uri);
				}
			}
			// This check sits outside the URI test, so delete-all works with a null URI.
			if (TaskStatus.DELETE_ALL.getDescription().equals(flag)) {
				mDownloadManager.removeAllUncompleted();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when no command ever reached the getInstance call.
		if (mDownloadManager != null) {
			mDownloadManager.saveAllTaskStatus();
		}
		DownloadManagerCore.clearTaskMap();
	}
}
