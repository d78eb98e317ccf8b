/*
 * Lists the states of a download, each with a numeric id that DownloadThread stores in the record
 * and a display label.
 */
package com.caldanex.open.download;

/**
 * 
 * 下载过程状态枚举 
 *
 */
public enum TaskStatus
{
	START(1, "下载"), 
	RUNNING(2, "下载中"), 
	PAUSED(3, "暂停"),
	WAITING(4,"等待"),
	DELETE(5, "删除"), 
	RETRY(6, "重试"), 
	COMPLETED(7, "下载完成"),
	DELETE_ALL(8,"删除全部");
	
	private int id;
	private String description;
	
	TaskStatus(int id, String description)
	{
		this.id = id;
		this.description = description;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getDescription()
	{
		return description;
	}
}
