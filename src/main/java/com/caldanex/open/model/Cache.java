/*
 * Caches one response string per URL in an XML file in the app's cache directory, named after the
 * URL's hash code. setCache deletes any old file, writes a resources document holding a maxAge
 * element and a content element, then has Util update the file's time. getCacheResponse first
 * checks isCacheValid, which finds the file, reads its time through Util and compares the age with
 * the stored maxAge. Only if the cache is still valid does it parse the content element. The
 * writer and both readers must agree on the element names maxAge and content.
 */
package com.caldanex.open.model;

import android.content.Context;
import android.util.Xml;

import com.caldanex.open.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class Cache
 * 接口缓存. 使用此类,可以管理缓存
 */
public class Cache {
	/** 上下文对象 */
	private Context mContext;
	/** 请求的 url */
	private String mUrl;
	/** 缓存目录文件 */
	private File mCacheDir;
	/** 缓存文件名 */
	private String mCacheFile;
	
	/**
	 * 初始化
	 * @param context 上下文对象
	 * @param url 请求的 url
	 */
    public Cache(Context context, String url){
    	mContext = context;
    	mUrl = url;
    	mCacheDir = mContext.getCacheDir();
    	// The name depends only on the int hash code, which can be negative, giving names such as
    	// "-1234.xml".
    	mCacheFile = mUrl.hashCode() + ".xml";
    }
    
    /**
	 * 获取缓存中的响应
	 * @return
	 * @throws CaldanexException
	 */
	public String getCacheResponse() throws CaldanexException {
		// An empty string means no usable cache: the file is missing or has expired.
		String response = "";
		if (isCacheValid()) {
			/*缓存有效，直接取出xml中的返回值*/
			response = getCacheContent();
		}
		return response;
	}
	
	/**
	 * 缓存内容
	 * 如果缓存已经存在,那么首先删除之
	 * @param response 响应内容
	 * @param maxAge 缓存有效期
	 * @throws CaldanexException 生成缓存文件时发生异常
	 */
	public void setCache(String response,long maxAge) throws CaldanexException{
		// The old file is removed first so createCacheXml always starts from a new, empty file.
		File cacheFile = new File(mCacheDir.getAbsoluteFile(),mCacheFile);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		createCacheXml(response,maxAge);		
		// The file's time is refreshed after writing, and isCacheValid measures age from that
		// time.
		Util.updateFileTime(mCacheDir.getAbsolutePath(),mCacheFile);
	}

	/**
	 * 判断缓存是否有效
	 * @return boolean是否有效
	 * @throws CaldanexException 取得value异常
	 */
	private boolean isCacheValid() throws CaldanexException {
		boolean bValid = false;
		/* 从指定目录中列出所有文件 */
		String list[] = mCacheDir.list();
		// The directory listing is scanned for the one cache file name. If it is absent, bValid
		// stays false and maxAge is never read.
		for (String fileName : list) {
				if (!fileName.equals(mCacheFile)) {
					continue;
				}
				long lastModify = Util.getFileTime(mCacheDir.getAbsolutePath(),
						mCacheFile);
				/* 取得有效期时间 */
				long maxAge = getCacheMaxAge();
				long currentTime = System.currentTimeMillis();
				// maxAge is compared directly with a difference taken from
				// System.currentTimeMillis, so it is read as milliseconds. For example, with a
				// file time of 1000, a maxAge of 60000 and a current time of 50000, the age is
				// 49000, which is less than 60000, so the cache is valid.
				if (currentTime - lastModify < maxAge) {
					/* 缓存有效时间内 */
					bValid = true;
				}
				// File names in a directory are unique, so the scan ends once the match has been
				// checked.
				break;
		}
		return bValid;
	}

	/**
	 * 生成缓存xml文件
	 * @param response 响应内容
	 * @throws CaldanexException 读写流异常 
	 */
	private void createCacheXml(String response,long maxAge)
			throws CaldanexException {
		File cacheFile = new File(mCacheDir.getAbsolutePath(),mCacheFile);
		FileOutputStream outStream = null;
		try {
			cacheFile.createNewFile();
			/* 使用UTF-8编码格式，则生成的xml文件中，
			 * 中文字符不会乱码*/
			outStream = new FileOutputStream(cacheFile);
			OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter writer = new BufferedWriter(osw);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			/* 最外层根节点 */
			serializer.startTag("", "resources");
			serializer.startTag("", "maxAge");
			// maxAge is written as decimal text so getCacheMaxAge can read it back with
			// Long.parseLong.
			serializer.text("" + maxAge);
			serializer.endTag("", "maxAge");
			serializer.startTag("", "content");
			serializer.text(response);
			serializer.endTag("", "content");
			serializer.endTag("", "resources");
			serializer.endDocument();
			// Flushing pushes the buffered XML through the UTF-8 writer into the file before it is
			// closed.
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new CaldanexException("Create Cache Xml File failed!", e);
		} finally {
			// Closed here as well, so a failed write does not keep the file open.
			try {
				if (outStream != null) outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取得xml中的返回内容
	 * @return
	 * @throws CaldanexException 取得value异常
	 */
	private String getCacheContent() throws CaldanexException {
		String content = "";
		int eventType;
		String name;
		XmlPullParser parser = Xml.newPullParser();
		File cacheFile = new File(mCacheDir.getAbsolutePath(),mCacheFile);
		try (FileInputStream fis = new FileInputStream(cacheFile)) {
			/* 使用UTF-8编码格式 */
			parser.setInput(fis, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = parser.getName();
					/* 寻找<content>节点值 */
					if (name.equalsIgnoreCase("content")) {
						// nextText returns the text inside the content element. The break stops at
						// the first match.
						content = parser.nextText();
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new CaldanexException("Get cache content failed!", e);
		}
		return content;

	}

	/**
	 * 取得响应内容的缓存时间
	 * @return 返回缓存的过期时间
	 * @throws CaldanexException 取得value异常
	 */
	private long getCacheMaxAge() throws CaldanexException {
		String maxAge = "";
		int eventType;
		String name;
		XmlPullParser parser = Xml.newPullParser();
		File cacheFile = new File(mCacheDir.getAbsolutePath(),mCacheFile);
		try (FileInputStream fis = new FileInputStream(cacheFile)) {
			/* 使用UTF-8编码格式 */
			parser.setInput(fis, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = parser.getName();
					/* 寻找<maxAge>节点值 */
					if (name.equalsIgnoreCase("maxAge")) {
						// The value is kept as text here and converted after the stream is closed.
						maxAge = parser.nextText();
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new CaldanexException("Get cache max-age failed!", e);
		}
		// This is outside the try. If no <maxAge> was found, parsing "" throws
		// NumberFormatException instead of CaldanexException.
		return Long.parseLong(maxAge);
	}
}
