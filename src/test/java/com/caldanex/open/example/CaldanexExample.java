package com.caldanex.open.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import apiserver.ApiServer;

import com.caldanex.open.Caldanex;
import com.caldanex.open.download.DownloadFileInfo;
import com.caldanex.open.download.DownloadService;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The library's example, run under Robolectric (its host here) against the API server
 * replacement. Not part of the test run: see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CaldanexExample {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(0, Paths.get("stubs/api/catalogue.tsv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();

        Caldanex.init(app, "example-token");
        System.out.println("Hot books: " + Caldanex.getHotBooks(0, 3, null));
        System.out.println("Search 江南: " + Caldanex.getSearchResult("江南", 0, 10, "all", 0, null));
        System.out.println("Chapter 101: " + Caldanex.getChapterContent(101, null).getString("content"));

        Caldanex.DownloadManager downloads = new Caldanex.DownloadManager(5, "com.caldanex.open.example.DOWNLOAD", "books/");
        downloads.startJob("http://api.caldanex.com/file/3.txt", "烟雨江南");
        // The host's part: the service gets the intent the library started.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
        service.startCommand(0, 1);
        List<DownloadFileInfo> done = downloads.getCompletedJob();
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(20);
            done = downloads.getCompletedJob();
        }
        for (DownloadFileInfo file : done) {
            System.out.println("Downloaded " + file.getDownloadPath() + " to " + file.getLocalPath()
                    + " (" + file.getCountSize() + " bytes)");
        }
        server.stop();
    }
}
