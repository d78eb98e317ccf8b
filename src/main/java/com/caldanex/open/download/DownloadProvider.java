/*
 * Serves the download table under the authority package name plus .authority, which
 * DownloadModel's URI uses.
 */
package com.caldanex.open.download;

import com.caldanex.open.util.BaseContentProvider;

public class DownloadProvider extends BaseContentProvider {

	

	@Override
	public void init() {
		setTableName(DownloadModel.DOWNLOAD);
		setAuthority(getContext().getPackageName()+".authority");
	}

}
