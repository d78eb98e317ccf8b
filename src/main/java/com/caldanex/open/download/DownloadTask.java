/*
 * Wraps one download URL and its DownloadThread, which receives this task as its callback. pause,
 * start and waiting record the wanted status on both the task and the thread under a lock, while
 * the is-status queries read only the thread's status. The thread reports completion, pause and
 * failures through the callback methods, and each one forwards to the DownloadManagerCore
 * instance.
 */
package com.caldanex.open.download;

import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 每一个下载记录对应于一个任务
 */
public class DownloadTask extends DownloadTaskCallback implements Serializable {

	private static final long serialVersionUID = -2053113000421985616L;

	private String mUrl;

	private String mTaskName;

	private Context mContext;

	/**
	 * Replaced by a fresh thread on every start(), so the thread created in the constructor is
	 * never started.
	 */
	private DownloadThread mDownloadThread;

	/**
	 * Written only by pause, start and waiting and read only by toString; the status queries ask
	 * the thread instead.
	 */
	private TaskStatus mTaskStatus;

	/**
	 * Serialises status changes and the thread swap in start(); the status queries do not take it.
	 */
	private ReentrantLock mStatusLock = new ReentrantLock();

	public DownloadTask(String taskName, String url, Context context) {
		mTaskName = taskName;
		mUrl = url;
		mContext = context;
		mDownloadThread = new DownloadThread(url, context, this);
	}

	// 是否正在下载状态
	public boolean isRunning() {
		return this.expectStatus(TaskStatus.RUNNING);
	}

	// 是否等待下载状态
	public boolean isWaiting() {
		return this.expectStatus(TaskStatus.WAITING);
	}

	// 是否暂停下载状态
	public boolean isPaused() {
		return this.expectStatus(TaskStatus.PAUSED);
	}

	// 是否完成下载状态
	public boolean isCompleted() {
		return this.expectStatus(TaskStatus.COMPLETED);
	}

	// 是否删除下载状态
	public boolean isDeleted() {
		return this.expectStatus(TaskStatus.DELETE);
	}

	// 是否重新下载状态
	public boolean isRetry() {
		return this.expectStatus(TaskStatus.RETRY);
	}

	// 是否处于某一状态
	private boolean expectStatus(TaskStatus status) {
		// Compared against the thread's current status, so a task whose thread holds no status
		// matches nothing.
		return status.equals(mDownloadThread.getmDownloadStatus());
	}

	public void pause() {

		mStatusLock.lock();
		try {
			mTaskStatus = TaskStatus.PAUSED;
			mDownloadThread.setmDownloadStatus(mTaskStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	public void start() {
		try {
			mStatusLock.lock();
			mTaskStatus = TaskStatus.RUNNING;
			// A new thread is needed because a Java Thread can be started only once;
			// getDownloadFileInfo then reports this new thread's info.
			mDownloadThread = new DownloadThread(mUrl, mContext, this);

			// The status is set before start() so the thread begins already marked running.
			mDownloadThread.setmDownloadStatus(mTaskStatus);
			mDownloadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	public void waiting() {
		try {
			mStatusLock.lock();
			mTaskStatus = TaskStatus.WAITING;
			mDownloadThread.setmDownloadStatus(mTaskStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	@Override
	public boolean downloadComplete(String path) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		// The path the thread reports is passed straight to removeCompleted.
		downloadManager.removeCompleted(path);
		return false;
	}

	@Override
	public boolean downloadPause(String url) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		downloadManager.pauseDownloadTask(url);
		return false;
	}

	@Override
	public boolean downloadSocketTimeoutException(String fileName, int tryCount,
			Exception e) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		// The retry count is sent as a string, with this task attached to the notification.
		downloadManager.sendNotification(fileName, "异常内容: " + e.toString(),
				tryCount + "", false, this);
		return false;
	}

	@Override
	public boolean downloadException(String fileName, int tryCount, Exception e) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);

		downloadManager.sendNotification(fileName, "异常内容: " + e.toString(),
				tryCount + "", false, this);
		return false;
	}

	public DownloadFileInfo getDownloadFileInfo() {
		if (mDownloadThread != null)
			return mDownloadThread.getDownloadInfo();
		return null;
	}

	@Override
	public String toString() {
		// Shows the task's own status, which can differ from the status the thread holds.
		return "DownloadTask [mTaskStatus=" + mTaskStatus + ", mUrl=" + mUrl
				+ ", mTaskName=" + mTaskName + "]";
	}

	public String getmTaskName() {
		return mTaskName;
	}

	public void setmTaskName(String mTaskName) {
		this.mTaskName = mTaskName;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
}
