/*
 * Package-private callbacks that DownloadTask implements to hear of completion, pause, socket
 * timeouts and other failures, each returning a boolean.
 */
package com.caldanex.open.download;

// 任务的异常、完成状态回调接口
abstract class DownloadTaskCallback {

	abstract boolean downloadComplete(String fileName);

	abstract boolean downloadPause(String pausePath);

	abstract boolean downloadSocketTimeoutException(String fileName,
			int tryCount, Exception e);

	abstract boolean downloadException(String fileName, int tryCount,
			Exception e);
}
