/*
 * Holds one download record as read from or written to the download table by DownloadModel: file
 * name, source URL, local path, byte counts, status code and timing strings. The setters and getId
 * are package-private, so only code in this package fills a record or reads its row id, while
 * other callers see read-only getters. DownloadManagerCore compares getDownloadStatus with
 * TaskStatus ids to decide which task map each stored record goes into.
 */
package com.caldanex.open.download;

public class DownloadFileInfo {

	/**
	 * Row id from the _id column; DownloadModel appends it to the content URI for update and
	 * delete, so those calls need a record that came from a query.
	 */
	private int id;
	private String fileName;
	private String downloadPath;
	private String localPath;
	private long countSize;
	private long currentSize;
	private long startDate;
	/**
	 * Holds a TaskStatus id; DownloadManagerCore matches it against the RUNNING, WAITING and
	 * PAUSED ids when it loads tasks.
	 */
	private int downloadStatus;
	private int range;
	/**
	 * Defaults to the empty string rather than null, as contentType does.
	 */
	private String postfix = "";
	private String startTime;
	private String endTime;
	private String contentType = "";

	public String getContentType() {
		return contentType;
	}
	void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public String getPostfix() {
		return postfix;
	}
	void setPostfix(String postfix) {
		this.postfix = postfix;
	}
	public int getRange() {
		return range;
	}
	void setRange(int range) {
		this.range = range;
	}
	public String getLocalPath() {
		return localPath;
	}
	void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	int getId() {
		return id;
	}
	void setId(int id) {
		this.id = id;
	}
	public String getFileName() {
		return fileName;
	}
	void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDownloadPath() {
		return downloadPath;
	}
	void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	public long getCountSize() {
		return countSize;
	}
	void setCountSize(long countSize) {
		this.countSize = countSize;
	}
	public long getCurrentSize() {
		return currentSize;
	}
	void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}
	public long getStartDate() {
		return startDate;
	}
	void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	public int getDownloadStatus() {
		return downloadStatus;
	}
	void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	@Override
	public String toString() {
		return "DownloadFileInfo [id=" + id + ", fileName = " + fileName
				+ ", downloadPath = " + downloadPath + ", localPath = "
				+ localPath + ", countSize = " + countSize
				+ ", currentSize = " + currentSize + ", startDate = "
				+ startDate + ", downloadStatus = "
				+ downloadStatus + "]";
	}
}
