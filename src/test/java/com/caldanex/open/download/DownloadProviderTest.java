package com.caldanex.open.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

    @Test
    public void savedInfoIsReadBackByUrlThroughTheManifestProvider() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadModel model = new DownloadModel(context);
        DownloadFileInfo info = new DownloadFileInfo();
        info.setFileName("book");
        info.setDownloadPath("http://api.caldanex.com/file/1.txt");
        info.setDownloadStatus(TaskStatus.PAUSED.getId());
        info.setCurrentSize(12);

        assertNotNull(model.save(info));
        DownloadFileInfo read = model.query("http://api.caldanex.com/file/1.txt");
        assertEquals("book", read.getFileName());
        assertEquals(TaskStatus.PAUSED.getId(), read.getDownloadStatus());
        assertEquals(12, read.getCurrentSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void providerRefusesAnUnknownUri() {
        Context context = RuntimeEnvironment.getApplication();
        context.getContentResolver().query(Uri.parse("content://com.caldanex.open.authority/other"),
                null, null, null, null);
    }
}
