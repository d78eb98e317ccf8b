/*
 * Runs one resumable HTTP download on its own thread. run loads the stored record for the URL from
 * DownloadModel and sends a ranged GET starting at the saved size. It repeats that GET against the
 * last http address the response interceptor collected, then writes the body into a temp file at
 * that offset. It finally moves the file to its folder, or records a pause, and reports to the
 * callback. The volatile status field is the only control shared with other threads: setting it
 * away from RUNNING stops the read loop.
 */
package com.caldanex.open.download;

import android.content.Context;

import com.caldanex.open.http.NetHelpers;
import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * 下载处理核心类
 * <p>继承于Thread</p>
 *
 */
public class DownloadThread extends Thread
{
	private Context mContext;
	private File mLocalFile;
	private String mUrl;
	/**
	 * Byte offset for the next write: starts at the saved current size and grows by each chunk
	 * read.
	 */
	private long mStartPos;
	private long mEndPos = -1L;
	private long mCountLength;
	/**
	 * Volatile so that a status set from another thread is seen by the read loop in run, which
	 * keeps reading only while this is RUNNING.
	 */
	private volatile TaskStatus mDownloadStatus;
	private DownloadModel mDbService;
	private DownloadFileInfo mInfo;
	private DownloadTaskCallback mCallback;
	private String mFilename;
	/**
	 * Redirect targets and attachment names in the order the responses arrived.
	 */
	private ArrayList<String> mLocations = new ArrayList<String>();
 
	public DownloadFileInfo getDownloadInfo()
	{
		return mInfo;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public TaskStatus getmDownloadStatus() {
		return mDownloadStatus;
	}

	public void setmDownloadStatus(TaskStatus mDownloadStatus) {
		this.mDownloadStatus = mDownloadStatus;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	
	public File getmLocalFile() {
		return mLocalFile;
	}

	public void setmLocalFile(File mLocalFile) {
		this.mLocalFile = mLocalFile;
	}

	public long getmStartPos() {
		return mStartPos;
	}

	public void setmStartPos(long mStartPos) {
		this.mStartPos = mStartPos;
	}

	public long getmEndPos() {
		return mEndPos;
	}

	public void setmEndPos(long mEndPos) {
		this.mEndPos = mEndPos;
	}

	/**
	 * The record is queried here so getDownloadInfo has a value before run starts; run queries it
	 * again.
	 */
	public DownloadThread(String url, Context context,
			DownloadTaskCallback dtCallback) 
	{
		mUrl = url;
		mCallback = dtCallback;
		mContext = context;
		mDbService = new DownloadModel(mContext);
		mInfo = mDbService.query(mUrl);
	} 
	
	/**
	 * Uses find, not matches, so one character in U+4E00–U+9FA5 is enough: "a中b" returns true,
	 * "abc" false.
	 */
	public static boolean checkChinese(String str){  
		String test = "[\\u4E00-\\u9FA5]+";
		Pattern p = Pattern.compile(test);
		Matcher m = p.matcher(str);
		if (m.find()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Cleared so each run sees only the redirects and file names from its own requests. A failure
	 * to build the parameters is thrown as an IOException, so the run ends as for a failed request.
	 */
	private HttpClient getHttpClient() throws IOException
	{
		this.mLocations.clear();
		
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient(NetHelpers.setHttpParams(mContext, 30000));
		} catch (CaldanexException e1) {
			throw new IOException(e1);
		}
		
		// collect redirect targets and attachment names of every response
		client.addResponseInterceptor(new HttpResponseInterceptor()
		{
			// Runs for every response the client receives, redirects included; a response with
			// both headers adds only its Location.
			public void process(HttpResponse response, HttpContext context)
					throws HttpException, IOException
			{ 
				Header locationHeader = response.getFirstHeader("Location");
				Header contentDispositionHeader = response.getFirstHeader("Content-Disposition");
				
				if (locationHeader != null)
				{
					String url = locationHeader.getValue();
					if (checkChinese(url)) {
						// For a value holding CJK characters, the header bytes read as ISO-8859-1
						// are decoded as GBK and then percent-encoded in GBK.
						url = URLEncoder.encode(new String(locationHeader.getValue().getBytes("iso8859-1"),"GBK"),"GBK");
					}
					// restore '/', '?' and ':' and encode spaces as '%20'
					url = url.replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3A", ":").replaceAll("\\+", "%20");
					
					System.out.println("Response------"+url);
					mLocations.add(url);
				} 
				else if ( contentDispositionHeader != null )
				{
					// Drops quotes and the literal prefix "attachment; filename=", so `attachment;
					// filename="a.zip"` becomes a.zip; headers in other forms keep their text, and
					// an empty result is not added.
					String originalName = contentDispositionHeader.getValue().replaceAll("\"", "").replace("attachment; filename=", "").trim();
					if (!"".equals(originalName))
					{
						String filename = originalName;
						if (checkChinese(originalName)) {
							filename = URLEncoder.encode(new String(originalName.getBytes("iso8859-1"),"GBK"),"GBK");
						}
						filename = filename.replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3A", ":").replaceAll("\\+", "%20");
						System.out.println("Response------"+filename);
						mLocations.add(filename);
					}
				}
			}
		});
		return client; 
	} 
	
	/**
	 * Removes '/', '\' and "..", so the postfix cannot add directory levels: "../x" becomes "..x"
	 * and then "x"; null is returned as null.
	 */
	private static String stripPathChars(String postfix)
	{
		if (postfix == null) {
			return null;
		}
		return postfix.replace("/", "").replace("\\", "").replace("..", "");
	}
	
	/**
	 * Scans from the end so the latest entry starting with "http" wins; an empty list or one with
	 * no such entry gives "".
	 */
	private String getValidURL( ArrayList<String> urls )
	{
		String url = "";
		for ( int loop = urls.size() - 1 ; loop >= 0 ; loop-- )
		{
			if ( urls.get(loop).startsWith("http") ) {
				url = urls.get(loop);
				break;
			}
		}
		
		return url;
	}
	
	public void run()  
	{ 
		// With no stored record for the URL, the thread ends without any callback.
		mInfo = mDbService.query(mUrl);
		if(mInfo == null)
		{
			return;
		}
		InputStream inputStream = null;
		RandomAccessFile threadFile = null;
		int statusCode = 0;
		HttpResponse response = null;
		HttpClient httpClient = null;
		String postfix = "";
		HttpGet httpget = null;
		
		try 
		{
			httpClient = getHttpClient() ;
			mStartPos = mInfo.getCurrentSize(); 
			mCountLength = mInfo.getCountSize(); 
			
			// A saved size equal to a non-zero total marks a finished file, so it is fetched again
			// from 0: current 500 of 500 gives a start of 0. Only a start from 0 sets the start
			// date.
			if (mStartPos == mCountLength && mStartPos != 0)
			{
				mStartPos = 0;
			}
			if (mStartPos == 0)
			{
				mInfo.setStartDate(System.currentTimeMillis());
			}

			String range = "";
			httpget = new HttpGet(mUrl);
			httpget.setHeader("Accept-Language", "zh-cn,zh"); 
			// If the ranged request throws, it is sent once more without the Range header.
			try
			{
				range = "bytes=" + mStartPos + "-";
				httpget.setHeader("Range", range); 
				//Get Response
				response = httpClient.execute(httpget);
			}catch ( Exception e ) {
				httpget.removeHeaders("Range");
				response = httpClient.execute(httpget);
			}
			
			// The interceptor fills mLocations during the request above; when it gathered an http
			// address, the ranged request is repeated against that address. The first request is
			// aborted so that its connection is released for the repeat.
			httpget.abort();
			String url = getValidURL(mLocations);
			if (!"".equals(url) && null != url)
			{
				httpget = new HttpGet(url);
				range = "bytes=" + mStartPos + "-";
				httpget.setHeader("Range", range);
				response = httpClient.execute(httpget);
			}
			else
			{
				httpget = new HttpGet(mUrl);
				range = "bytes=" + mStartPos + "-";
				httpget.setHeader("Range", range); 
				response = httpClient.execute(httpget);
			}
			
			HttpEntity entity = response.getEntity();
			if (null != entity)
			{
				inputStream = entity.getContent();
				statusCode = response.getStatusLine().getStatusCode();
				// An error reply (4xx, 5xx) is not the file: it ends the run as an exception.
				if (statusCode >= HttpStatus.SC_BAD_REQUEST)
				{
					throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
				}
				
				if (inputStream == null)
				{
					mDownloadStatus = TaskStatus.PAUSED;
					mCallback.downloadPause(mUrl);
					mCallback.downloadException(mInfo.getFileName(), statusCode, new NullPointerException("Download InputStream is null"));
					return;
				}
				// get content length
				if (entity.getContentLength() > 0 && mStartPos == 0) {
					mInfo.setCountSize(entity.getContentLength());
				}
				// 200 means the server ignored the Range and is sending the whole file, so writing
				// restarts at offset 0.
				if (statusCode == HttpStatus.SC_OK)
				{
					mStartPos = 0;
				}
				
				// The extension comes from the last collected redirect or attachment name, else
				// the URL; a result of "attachment" falls back to the URL.
				postfix = Util.getLinkPostfix( mLocations.size() > 0 ? mLocations.get(mLocations.size() - 1) : mUrl );
				
				if( "attachment".equals(postfix)) {
					postfix = Util.getLinkPostfix(mUrl);
				}
				postfix = stripPathChars(postfix);
				
				mInfo.setPostfix(postfix);
				mDbService.update(mInfo);

				Util.createFolder(DownloadManagerCore.DOWNLOAD_FILE_PATH_TEMP);
				Util.createFolder(DownloadManagerCore.DOWNLOAD_FILE_PATH_FORMAT + mInfo.getPostfix());

				// When getCount returns more than 1, that count is appended: "report" with a count
				// of 2 becomes "report_2".
				int count = mDbService.getCount(mInfo.getFileName(), postfix);
				mFilename = mInfo.getFileName();
				if (count > 1)
				{
					mFilename +=  "_" + count;
				}
				mInfo.setFileName(mFilename);

				mLocalFile = new File(
						Util.getSdcardPath()
								+ "/"
								+ DownloadManagerCore.DOWNLOAD_FILE_PATH_TEMP // 临时文件存放路径
								+ Util.filtratePunctuation(mFilename) + "."
								+ postfix);

				mInfo.setLocalPath(mLocalFile.getAbsolutePath());

				// Mode "rwd" writes file content to storage synchronously; seeking to the start
				// offset makes a resume continue after the bytes already saved.
				threadFile = new RandomAccessFile(mLocalFile, "rwd");
				threadFile.seek(mStartPos);
				mDbService.update(mInfo);
				int readLength = 0;
				final int PER_SIZE = 4096;
				byte[] buffer = new byte[PER_SIZE];

				System.out.println(mInfo.getFileName()+":"+statusCode);

				String contentType = "";
				if (entity.getContentType() != null) {
					contentType = entity.getContentType().getValue();
				}
				mInfo.setContentType(contentType);

				// The status is tested before each read, so a pause takes effect before the next
				// read. Only the in-memory record advances here; it reaches the database in the
				// finally block.
				while (mDownloadStatus == TaskStatus.RUNNING &&  (readLength = inputStream.read(buffer)) != -1)
				{
					threadFile.write(buffer, 0, readLength);
					mStartPos += readLength;
					mInfo.setCurrentSize(mStartPos);
					
					System.out.println(mInfo.getFileName() + ": "
							+ mStartPos);
					mInfo.setDownloadStatus(TaskStatus.RUNNING.getId());
				}

				// Stores whichever status ended the loop: still RUNNING at end of stream, or the
				// value another thread set.
				mInfo.setDownloadStatus(mDownloadStatus.getId());
			}
		}
		catch (ClientProtocolException e)
		{
			// A protocol failure is turned into a pause, so the finally block saves the size
			// reached instead of completing.
			mDownloadStatus = TaskStatus.PAUSED;
			mCallback.downloadException( mInfo.getFileName(),  statusCode, e );
			e.printStackTrace();
		}
		catch (IOException e)
		{
			// Same handling for I/O failures, including error replies and a client that could not
			// be built.
			mDownloadStatus = TaskStatus.PAUSED;
			mCallback.downloadException(mInfo.getFileName(), statusCode, e);
			e.printStackTrace();
		}
		finally
		{ 
			// httpget is assigned only after the client exists, so this check also guards the
			// shutdown call.
			if (httpget != null)
			{
				httpget.abort();
				httpClient.getConnectionManager().shutdown();
			}
			// Still RUNNING here means the stream ended without a pause: the temp file is copied
			// into the folder for its postfix, deleted, and the record marked COMPLETED.
			if (mDownloadStatus == TaskStatus.RUNNING)
			{
				String path = Util.getSdcardPath()
						+ "/"
						+ DownloadManagerCore.DOWNLOAD_FILE_PATH_FORMAT // 正式存放文件路径
						+ mInfo.getPostfix() + "/"
						+ Util.filtratePunctuation(mFilename) + "."
						+ postfix;
				File newFile = new File(path);
				Util.copyFile(mLocalFile, newFile);
				Util.deleteFile(mLocalFile);
				mInfo.setLocalPath(path);
				mDownloadStatus = TaskStatus.COMPLETED;
				mInfo.setDownloadStatus(mDownloadStatus.getId());
				mInfo.setEndTime(System.currentTimeMillis() + "");
				mDbService.update(mInfo);
				mCallback.downloadComplete(mUrl);
			}
			else if (mDownloadStatus == TaskStatus.PAUSED)
			{
				mCallback.downloadPause(mUrl);
				mInfo.setDownloadStatus(mDownloadStatus.getId());
				mInfo.setEndTime(System.currentTimeMillis() + "");
				mDbService.update(mInfo);
			}
			
			// A failure while closing is reported but does not change the status already recorded.
			try
			{
				if (threadFile != null)
				{
					threadFile.close();
					threadFile = null;
				}
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch (IOException e)
			{
				mCallback.downloadException( mInfo.getFileName(),  statusCode, e );
				e.printStackTrace();
			}
		}
	}
}
