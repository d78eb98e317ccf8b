/*
 * Tracks download tasks in three static maps keyed by URL (running, paused and waiting) and moves
 * each task between them as it is added, started, paused, finished or removed, with at most five
 * running at once. Every instance method that changes the maps takes the instance lock. Removing
 * or completing a task calls startWaitingTask to fill the freed running slot. State is static and
 * shared, and setDownloadModel must be called before getInstance, because getInstance reloads the
 * maps from the database whenever all three are empty. Start and completion events go out as
 * broadcasts with the ACTION_DOWNLOAD action.
 */
package com.caldanex.open.download;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadManagerCore {
	

	private static DownloadManagerCore mDownloadManager;
	private static Context mContext ;
	
	/**
	 * 用下列HashMap保存下载任务对象以及它的状态，运用Map接口来完成状态的切换
	 */
	private static Map<String, DownloadTask> // run
	mRunningTaskMap = new ConcurrentHashMap<String, DownloadTask>();
	
	/**
	 * Guards moves between the static maps. It is reentrant, so removeOneUnCompleted and
	 * removeCompleted can call startWaitingTask while they already hold it.
	 */
	private ReentrantLock lock = new ReentrantLock();

	private static Map<String, DownloadTask> // pause
	mPauseTaskMap = new ConcurrentHashMap<String, DownloadTask>();

	
	private static Map<String, DownloadTask> // wait
	mWaitingTaskMap = new ConcurrentHashMap<String, DownloadTask>();
	

	/**
	 * 同时运行的最大任务数
	 */
	private static final int MAX_RUNNING_SIZE = 5;
	
	/**
	 * Static and set only through setDownloadModel; getInstance, the removal methods and
	 * saveAllTaskStatus all call it.
	 */
	private static DownloadModel mDbService;

	/**
	 * 下载结果的广播message codes
	 */
	public static  String ACTION_DOWNLOAD = "android.intent.action.DOWNLOAD_BROADCAST";
	
	/**
	 * 临时下载目录
	 */
	public static  String DOWNLOAD_FILE_PATH_TEMP = "caldanex/books/temp/";
	/**
	 * 完成后的目录
	 */
	public static  String DOWNLOAD_FILE_PATH_FORMAT = "caldanex/books/";
	
	public static void setDownloadModel(DownloadModel downloadModel){
		mDbService = downloadModel;
	}
	/**
	 * 获取等待任务列表
	 * @return
	 */
	public static Map<String, DownloadTask> getWaitingTask() {
		// This getter and the two below return a snapshot copy of the map, so callers can iterate
		// or change it without touching the live map; the task objects inside are still shared.
		Map<String, DownloadTask> cacheMap =  new ConcurrentHashMap<String, DownloadTask>();
		cacheMap.putAll(mWaitingTaskMap);
	    return cacheMap;
	}
	/**
	 * 获取暂停任务列表
	 * @return
	 */
	public static Map<String, DownloadTask> getPauseTask() {
		Map<String, DownloadTask> cacheMap =  new ConcurrentHashMap<String, DownloadTask>();
		cacheMap.putAll(mPauseTaskMap);
	    return cacheMap;
	}
	/**
	 * 获取正在运行任务列表
	 * @return
	 */
	public static Map<String, DownloadTask> getRuningTask() {
		Map<String, DownloadTask> cacheMap = new ConcurrentHashMap<String, DownloadTask>();
		cacheMap.putAll(mRunningTaskMap);
		return cacheMap;
	}
	/**
	 * 获取等待、暂停、运行任务数量
	 * @param isRunningTask
	 * @param isPausedTask
	 * @param isWaitingTask
	 * @return
	 */
	public static int getCountForTask(boolean isRunningTask , boolean isPausedTask , boolean isWaitingTask){
		int count = 0;
		
		if(isRunningTask){
			count += mRunningTaskMap.size();
		}
		if(isPausedTask){
			count += mPauseTaskMap.size();
		}
		if(isWaitingTask){
			count += mWaitingTaskMap.size();
		}
		return count;
	}


	/**
	 * Stores the context in a static field, so the context passed to the first getInstance call is
	 * the one all tasks and broadcasts use.
	 */
	private DownloadManagerCore(Context context){
		mContext = context;
	}
	
	public static DownloadManagerCore getInstance(Context context) {

		// Not synchronized: the first call creates the single instance, and later calls ignore
		// their context argument.
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManagerCore(context);
		} 
		
		// Reloads from the database only when all three maps are empty, such as on first use or
		// after saveAllTaskStatus or clearTaskMap; an empty table leaves them empty and the reload
		// runs again on the next call.
		if(mRunningTaskMap.size()==0 && mPauseTaskMap.size()==0 && mWaitingTaskMap.size()==0 ){
			initAllTaskStatus();
		}
		
		return mDownloadManager;
	}
	
	
	/**
	 * Pauses running and waiting tasks before clearing the maps, then deletes every row whose
	 * status is not COMPLETED; paused tasks are dropped without a pause call. An exception is
	 * printed and the remaining steps are skipped.
	 */
	public void removeAllUncompleted() {
		try {
			lock.lock();
			for(DownloadTask dt : mRunningTaskMap.values()){
				dt.pause();
			}
			for(DownloadTask dt : mWaitingTaskMap.values()){
				dt.pause();
			}
			
			mRunningTaskMap.clear();
			mWaitingTaskMap.clear();
			mPauseTaskMap.clear();
			mDbService.deleteAllUncompleted();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	

	/**
	 * 获取暂停任务Urls
	 * @return
	 */
	public Set<String> getPauseDownloadTaskUris() {
		// Returns the live key set of the shared map, not a copy, so it reflects later changes.
		return mPauseTaskMap.keySet();
	}
	/**
	 * 获取正在运行任务Urls
	 * @return
	 */
	public Set<String> getRunningDownloadTaskUris() {
		return mRunningTaskMap.keySet();
	}
	
	/**
	 * 初始化任务的状态，这里是从DB里面加载数据
	 */			  
	private static void initAllTaskStatus() {
		List<DownloadFileInfo> list= mDbService.query();
		
		for (DownloadFileInfo df : list) {
		    DownloadTask dt = new DownloadTask(df.getFileName(), df.getDownloadPath(), mContext);
			
			// 先添加到暂停中
			if(mRunningTaskMap.size()<MAX_RUNNING_SIZE && TaskStatus.RUNNING.getId() == df.getDownloadStatus()){
				mPauseTaskMap.put(df.getDownloadPath(), dt);
				continue;
			}else if(TaskStatus.WAITING.getId() == df.getDownloadStatus()){
				mWaitingTaskMap.put(df.getDownloadPath(), dt);
			}else if(TaskStatus.PAUSED.getId() == df.getDownloadStatus()){
				mPauseTaskMap.put(df.getDownloadPath(), dt);
			}
			
			
		}
	}
	
	
	/**
	 * Receivers read the title, content, status and isComplete extras, plus url when a task is
	 * given. Callers mix these strings differently: content holds the URL in some calls and a
	 * message in others.
	 */
	public void sendNotification(String title,String content,String status,boolean isComplete,DownloadTask downloadTask){
		
		Intent intent = new Intent(ACTION_DOWNLOAD);
		
        intent.putExtra("title", title);//设置消息标题名称
        intent.putExtra("content",  content);//设置消息内容名称
        intent.putExtra("status", status);
        intent.putExtra("isComplete", isComplete);  
        
        if(downloadTask != null){
            intent.putExtra("url",  downloadTask.getmUrl());
        }
        
        mContext.sendBroadcast(intent);   
        
	}
	
	/**
	 * 启动一个等待任务
	 * @return
	 */
	public boolean startWaitingTask(){
		try{
			lock.lock();
			// Starts nothing and returns false when five tasks are running or none is waiting.
			if (!( mRunningTaskMap.size() < MAX_RUNNING_SIZE && mWaitingTaskMap.size() > 0)) {
				return false;
			}
			
			String uri = null;
			DownloadTask dt = null;
			// Takes the first non-empty key in the map's iteration order, which ConcurrentHashMap
			// does not tie to insertion, so the chosen task need not be the one that has waited
			// longest.
			for(String u : mWaitingTaskMap.keySet()){
				if(u!=null && !"".equals(u)){
					uri = u;
					break;
				}
			}
			if(uri!=null){
				dt = mWaitingTaskMap.get(uri);
				mRunningTaskMap.put(uri, dt);
				mWaitingTaskMap.remove(uri);
				dt.start();
				sendNotification(dt.getmTaskName(),uri, "下载开始", false,dt);
			}
			// Also returns true when no usable waiting key was found and nothing started.
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * 删除一个任务，包括不管什么后台的任务状态
	 * @param url
	 * @return
	 */
	public boolean removeOneUnCompleted(String url) {
		
		try {
			lock.lock();
			// Pauses the task in whichever map holds it before removing the URL from all three, so
			// no task keeps running after its record is gone.
			if (mRunningTaskMap.containsKey(url)) {
				mRunningTaskMap.get(url).pause();
			}
			
			if (mPauseTaskMap.containsKey(url)) {
				mPauseTaskMap.get(url).pause();
			}
			
			if (mWaitingTaskMap.containsKey(url)) {
				mWaitingTaskMap.get(url).pause();
			}
			
			mRunningTaskMap.remove(url);
			mPauseTaskMap.remove(url);
			mWaitingTaskMap.remove(url);
			mDbService.deleteByUrl(url);
			// A running slot may have opened, so one waiting task is started; this re-enters the
			// lock held here. The method returns true whether or not the URL was known.
			startWaitingTask();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			lock.unlock();
		}
		return true;
	}

	/**
	 * 删除下载完成任务
	 * @param url
	 * @return
	 */
	public boolean removeCompleted(String url) {
			try{
				lock.lock();
				if (mPauseTaskMap.containsKey(url)) {
					mPauseTaskMap.remove(url);
				}
				
				if (mWaitingTaskMap.containsKey(url)) {
					mWaitingTaskMap.remove(url);
				}
				
				// Only a task in the running map counts as completed: it is removed, a broadcast
				// with isComplete true goes out and a waiting task is started. A URL found only in
				// the paused or waiting map is dropped and false is returned.
				if(mRunningTaskMap.containsKey(url)){
					DownloadTask dt = mRunningTaskMap.remove(url);
					sendNotification(dt.getmTaskName(), "下载完成", dt.getmTaskName()+"下载完成",true,dt);
					startWaitingTask();
					return true;
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				lock.unlock();
			}
		return false;
	}
	
	/**
	 * 暂停下载任务
	 * @param url
	 * @return
	 */
	public  boolean pauseDownloadTask(String url) {
		
		try {
			lock.lock();
			// Only running tasks can be paused; a URL in the paused or waiting map, or an unknown
			// one, gives false. The freed slot is not handed to a waiting task here.
			if(!mRunningTaskMap.containsKey(url)){
				return false;
			}
			DownloadTask dt = mRunningTaskMap.get(url);
			mRunningTaskMap.remove(url);
			dt.pause();
			mPauseTaskMap.put(url, dt);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			lock.unlock();
		}
		
		return true;
	}

	/**
	 * 启动下载，在pauseTaskMap找到此任务，看是否添加到running集合；
	 * 如果在 wait里面则也尝试启动一下
	 * 如果都找不到，重新添加任务
	 * @param url
	 * @return
	 */
	public boolean startDownloadTask(String filename,String url) {
		DownloadTask dt = null;
		try {
		
			lock.lock();
			
			// An already running URL gives false, so a second call does not start it again.
			if (mRunningTaskMap.containsKey(url)) {
				return false;
			}
			
			// 如果在paused map
			if (mPauseTaskMap.containsKey(url)) {
				dt = mPauseTaskMap.get(url);
				// With five running, a paused task is marked waiting and moved to the waiting map
				// instead of started, and false is returned even though it is now queued.
				if (mRunningTaskMap.size() >= MAX_RUNNING_SIZE ) {
					dt.waiting();
					mPauseTaskMap.remove(url);
					mWaitingTaskMap.put(url, dt);
					return  false;
				}else{
					dt.start();
					sendNotification(dt.getmTaskName(), "正在下载", dt.getmTaskName()+"下载开始",false,dt);
					mPauseTaskMap.remove(url);
					mRunningTaskMap.put(url,dt);
					return true;
				}
			}else if(mWaitingTaskMap.containsKey(url)){
				dt =  mWaitingTaskMap.get(url);
				// 这里理论上stauts应该是waiting状态
				if (mRunningTaskMap.size() >= MAX_RUNNING_SIZE ) {
					return false;
				}else{
					dt.start();
					sendNotification(dt.getmTaskName(), url, dt.getmTaskName()+"下载开始",false,dt);
					mWaitingTaskMap.remove(url);
					mRunningTaskMap.put(url,dt);
					return true;
				}
			}else{
				// An unknown URL goes to addDownloadTask, whose result is ignored; this method
				// then returns true.
				addDownloadTask(filename, url);
			} 
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			lock.unlock();
		}
		
		return true;
	}

	
	/**
	 * 重新添加任务
	 * @param taskName 文件名
	 * @param url
	 * @return
	 */
	public  boolean addDownloadTask(String taskName, String url)  {
		try {
			lock.lock();
			// Refuses a URL already in any map, so one URL never gets a second task object.
			if(mRunningTaskMap.containsKey(url) || mPauseTaskMap.containsKey(url) || mWaitingTaskMap.containsKey(url)){
				return false;
			}
			
			DownloadTask dt = null;
			// Starts at once when fewer than five are running, otherwise queues the task. With 5
			// running, a sixth call puts its task in the waiting map, and it starts when a removal
			// or completion calls startWaitingTask.
			if(mRunningTaskMap.size()<MAX_RUNNING_SIZE){
				dt = new DownloadTask(taskName, url,
						mContext);
				mRunningTaskMap.put(url, dt);
				dt.start();
				sendNotification(dt.getmTaskName(), "下载中", dt.getmTaskName()+"开始下载",false,dt);
			}else{
				dt = new DownloadTask(taskName, url,
						mContext);
				mWaitingTaskMap.put(url, dt);
				dt.waiting();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	
	/**
	 * Every task must already have a database row under its url. All tasks, including waiting
	 * ones, are saved as paused. The maps are emptied so the next getInstance reloads them from
	 * the database. The lock keeps a task that completes meanwhile from starting a waiting one.
	 */
	public void saveAllTaskStatus() {
		DownloadFileInfo fInfo = null;
		// There is no catch block: an exception from the model skips the remaining maps and
		// reaches the caller after the finally releases the lock.
		try {
			lock.lock();
			for (DownloadTask dt : mPauseTaskMap.values()) {

				// Reads the stored row for the task's URL and rewrites it with the PAUSED status;
				// tasks in this map are not paused again.
				fInfo = mDbService.query(dt.getmUrl());
				fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
				mDbService.update(fInfo);
			}

			mPauseTaskMap.clear();

			for (DownloadTask dt : mRunningTaskMap.values()) {
				fInfo = mDbService.query(dt.getmUrl());
				// Running and waiting tasks are paused before their rows are marked.
				dt.pause();
				fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
				mDbService.update(fInfo);
			}

			mRunningTaskMap.clear();

			for (DownloadTask dt : mWaitingTaskMap.values()) {
				fInfo = mDbService.query(dt.getmUrl());
				dt.pause();
				fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
				mDbService.update(fInfo);
			}
			mWaitingTaskMap.clear();
		} finally {
			lock.unlock();
		}
	}
	
	
	
	/**
	 * 清空所有任务集合
	 */
	public static void clearTaskMap(){
		// Empties the maps without pausing tasks, taking the lock or touching the database; the
		// next getInstance then reloads them from the stored rows.
		mRunningTaskMap.clear();
		mPauseTaskMap.clear();
		mWaitingTaskMap.clear();
	}
	

}
