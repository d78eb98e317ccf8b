/*
 * Checks the download store: a DownloadFileInfo saved through DownloadModel is read back by its
 * URL via the manifest's content provider, and the provider rejects an unknown path. A provider
 * subclass records each cursor it hands out so the test can check that every model read closes its
 * cursor.
 */
package com.caldanex.open.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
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
        // Only the URL is used to find the record again; name, status and size must survive the
        // round trip.
        DownloadFileInfo read = model.query("http://api.caldanex.com/file/1.txt");
        assertEquals("book", read.getFileName());
        assertEquals(TaskStatus.PAUSED.getId(), read.getDownloadStatus());
        assertEquals(12, read.getCurrentSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void providerRefusesAnUnknownUri() {
        Context context = RuntimeEnvironment.getApplication();
        // A path the provider does not know raises IllegalArgumentException out of the resolver's
        // query.
        context.getContentResolver().query(Uri.parse("content://com.caldanex.open.authority/other"),
                null, null, null, null);
    }

    /** The manifest's provider, keeping each cursor that it hands out. */
    public static class CursorKeepingProvider extends DownloadProvider {
        /**
         * Every cursor handed out, in call order, so the test can check that all were closed.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(c);
            return c;
        }
    }

    @Test
    public void everyModelQueryClosesItsCursor() {
        // Registers the subclass under the manifest's authority, so the model's queries through
        // the resolver reach it.
        CursorKeepingProvider provider = Robolectric.setupContentProvider(CursorKeepingProvider.class,
                "com.caldanex.open.authority");
        DownloadModel model = new DownloadModel(RuntimeEnvironment.getApplication());
        DownloadFileInfo info = new DownloadFileInfo();
        info.setFileName("book");
        info.setPostfix("txt");
        info.setDownloadPath("http://api.caldanex.com/file/1.txt");
        model.save(info);

        // The saved record matches this name and postfix once.
        assertEquals(1, model.getCount("book", "txt"));
        assertEquals(1, model.query().size());
        assertEquals(1, model.query(DownloadModel.FILENAME, "asc").size());
        // The saved record is not completed, so only the except-status query finds it.
        assertEquals(0, model.queryByDownloadStatus(TaskStatus.COMPLETED.getId()).size());
        assertEquals(1, model.queryExceptDownloadStatus(TaskStatus.COMPLETED.getId(), null).size());
        // One cursor per model call above, five in all, each found closed afterwards.
        assertEquals(5, provider.cursors.size());
        for (Cursor c : provider.cursors) {
            assertTrue(c.isClosed());
        }
    }
}
