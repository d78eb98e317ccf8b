/*
 * Drives the download manager end to end against the local server. Each test starts from an empty
 * manager, hands the service intents it produces to one DownloadService, and waits on broadcasts
 * and stored records while download threads run. It covers a finished download's file and
 * broadcasts, resuming with a Range request, removal, an error reply, the running, paused, waiting
 * and completed lists, tasks saved as paused when the service is destroyed, and the limit of five
 * running at once.
 */
package com.caldanex.open.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caldanex.open.ApiServerTestBase;
import com.caldanex.open.Caldanex;
import com.caldanex.open.util.Util;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ApiServerTestBase {
    /**
     * Action the manager broadcasts under; the receiver registered in newProcess listens for it.
     */
    private static final String ACTION = "com.caldanex.open.test.DOWNLOAD";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Caldanex.DownloadManager manager;
    private ServiceController<DownloadService> service;
    private DownloadModel model;
    private int startId;

    private static String url(String file) {
        return "http://api.caldanex.com/file/" + file;
    }

    @Before
    public void newProcess() throws Exception {
        // A new app process: the download manager's singleton and task maps start empty.
        Field singleton = DownloadManagerCore.class.getDeclaredField("mDownloadManager");
        singleton.setAccessible(true);
        // The field is private and static, hence the reflection.
        singleton.set(null, null);
        DownloadManagerCore.clearTaskMap();

        // Every broadcast is kept in arrival order, and tests check the count, the order and the
        // extras.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        // At most five tasks run together, as the last test checks, and files go under books/ on
        // external storage.
        manager = new Caldanex.DownloadManager(5, ACTION, "books/");
        model = new DownloadModel(app);
    }

    @After
    public void stopDownloads() throws Exception {
        // Pausing each running task and joining the download threads keeps a thread from writing
        // into the next test's files or records.
        for (DownloadTask task : DownloadManagerCore.getRuningTask().values()) {
            task.pause();
        }
        joinDownloadThreads();
        DownloadManagerCore.clearTaskMap();
    }

    private static void joinDownloadThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DownloadThread) {
                thread.join(5000);
            }
        }
    }

    /** The host's part: hands each intent the library started to the one service instance. */
    private void runService() {
        Intent intent;
        // Robolectric records started services without running them, so the test delivers each
        // recorded intent itself; call this after every manager action that starts the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is created once and then reused, so its state carries across calls as in
            // one process.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms, idling the main looper each round so posted
        // callbacks and broadcasts are delivered; the final idle and assert fail the test on
        // timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private boolean hasStatus(String url, TaskStatus status) {
        DownloadFileInfo info = model.query(url);
        return info != null && info.getDownloadStatus() == status.getId();
    }

    /** Waits for the completion broadcast, which comes once the task has left the running map. */
    private void waitForCompletion(String url) throws InterruptedException {
        waitFor(() -> broadcasts.stream().anyMatch(b -> b.getBooleanExtra(Caldanex.DownloadManager.IS_COMPLETE, false)
                && url.equals(b.getStringExtra(Caldanex.DownloadManager.URL))));
    }

    private byte[] serverBytes(String file) throws Exception {
        // Fetched straight from the server's port, not through the manager, to serve as the
        // expected content.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/file/" + file).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startedJobEndsInItsPostfixFolderWithBroadcasts() throws Exception {
        manager.startJob(url("8.txt"), "都市狂龙");
        runService();
        waitForCompletion(url("8.txt"));

        // The file goes to books/ plus the postfix taken from the URL, named with the title given
        // to startJob and that postfix.
        File file = new File(Util.getSdcardPath() + "/books/txt/都市狂龙.txt");
        assertArrayEquals(serverBytes("8.txt"), Files.readAllBytes(file.toPath()));
        assertTrue(hasStatus(url("8.txt"), TaskStatus.COMPLETED));
        assertEquals(file.getAbsolutePath(), model.query(url("8.txt")).getLocalPath());
        // Exactly two broadcasts: one not complete, then the completion carrying the URL.
        assertEquals(2, broadcasts.size());
        assertFalse(broadcasts.get(0).getBooleanExtra(Caldanex.DownloadManager.IS_COMPLETE, true));
        assertTrue(broadcasts.get(1).getBooleanExtra(Caldanex.DownloadManager.IS_COMPLETE, false));
        assertEquals(url("8.txt"), broadcasts.get(1).getStringExtra(Caldanex.DownloadManager.URL));
    }

    @Test
    public void pausedJobResumesFromItsOffsetWithARangeRequest() throws Exception {
        manager.startJob(url("1.txt"), "雪山飞剑");
        runService();
        // Stopping only after some bytes arrived puts the saved offset strictly inside the file.
        waitFor(() -> manager.getRuningJob().get(0).getCurrentSize() > 0);
        manager.stopJob(url("1.txt"));
        runService();
        waitFor(() -> hasStatus(url("1.txt"), TaskStatus.PAUSED));
        long offset = model.query(url("1.txt")).getCurrentSize();
        byte[] whole = serverBytes("1.txt");
        assertTrue(offset > 0 && offset < whole.length);
        assertEquals(url("1.txt"), manager.getPauseJob().get(0).getDownloadPath());

        manager.startJob(url("1.txt"), "雪山飞剑");
        runService();
        waitForCompletion(url("1.txt"));
        // The server logs a resumed request as the URL plus its Range header, which must start at
        // the saved offset; the joined file must still match the server's bytes.
        assertTrue(server.requests().contains(url("1.txt") + " Range: bytes=" + offset + "-"));
        assertArrayEquals(whole, Files.readAllBytes(new File(model.query(url("1.txt")).getLocalPath()).toPath()));
    }

    @Test
    public void removeOneJobOrAllUnfinishedKeepingTheCompleted() throws Exception {
        manager.startJob(url("8.txt"), "都市狂龙");
        runService();
        waitForCompletion(url("8.txt"));
        manager.startJob(url("1.txt"), "雪山飞剑");
        manager.startJob(url("3.txt"), "烟雨江南");
        runService();

        manager.removeJob(url("1.txt"));
        runService();
        // Removing an unfinished job also deletes its stored record.
        assertNull(model.query(url("1.txt")));
        assertEquals(url("3.txt"), manager.getRuningJob().get(0).getDownloadPath());
        assertEquals(1, manager.getRuningJob().size());

        manager.removeAllJob();
        runService();
        assertNull(model.query(url("3.txt")));
        assertTrue(manager.getRuningJob().isEmpty());
        // removeAllJob leaves the completed 8.txt, the only job still listed.
        assertEquals(1, manager.getJob().size());
        assertEquals(url("8.txt"), manager.getCompletedJob().get(0).getDownloadPath());
    }

    @Test
    public void anErrorReplyPausesTheJobInsteadOfCompletingIt() throws Exception {
        manager.startJob(url("99.txt"), "无此书");
        runService();
        // A 99.txt the server does not have ends paused, not completed.
        waitFor(() -> hasStatus(url("99.txt"), TaskStatus.PAUSED));

        assertEquals(url("99.txt"), manager.getPauseJob().get(0).getDownloadPath());
        assertTrue(manager.getCompletedJob().isEmpty());
        assertFalse(new File(Util.getSdcardPath() + "/books/txt/无此书.txt").exists());
    }

    private static String paths(List<DownloadFileInfo> jobs) {
        List<String> paths = new ArrayList<>();
        for (DownloadFileInfo job : jobs) {
            paths.add(job.getDownloadPath().replace("http://api.caldanex.com/file/", ""));
        }
        // Sorted so the check does not depend on list order; 3.txt and 1.txt give "1.txt,3.txt".
        paths.sort(null);
        return String.join(",", paths);
    }

    private void startSix() throws Exception {
        String[] files = {"1.txt", "2.epub", "3.txt", "4.pdf", "5.epub", "6.txt"};
        for (String file : files) {
            manager.startJob(url(file), file);
            // Handing over each intent before the next start keeps the jobs in this order, so
            // 6.txt is the one left waiting.
            runService();
        }
    }

    @Test
    public void listsShowRunningPausedWaitingCompletedAndAllJobs() throws Exception {
        manager.startJob(url("8.txt"), "都市狂龙");
        runService();
        waitForCompletion(url("8.txt"));
        startSix();
        manager.stopJob(url("1.txt"));
        runService();

        // Right after 1.txt is stopped it is paused while 6.txt is still waiting; the completed
        // 8.txt makes seven jobs in all.
        assertEquals("2.epub,3.txt,4.pdf,5.epub", paths(manager.getRuningJob()));
        assertEquals("1.txt", paths(manager.getPauseJob()));
        assertEquals("6.txt", paths(manager.getWaitingJob()));
        assertEquals("8.txt", paths(manager.getCompletedJob()));
        assertEquals(7, manager.getJob().size());
    }

    @Test
    public void destroyedServiceSavesTasksAsPausedAndTheyAreReloadedSo() throws Exception {
        startSix();
        manager.destroyService();
        // destroyService asks the platform to stop DownloadService; Robolectric only records that,
        // so the controller destroys it by hand.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        joinDownloadThreads();
        for (String file : new String[] {"1.txt", "6.txt"}) {
            // Both a running job and the waiting one are stored as paused.
            assertTrue(hasStatus(url(file), TaskStatus.PAUSED));
        }

        Caldanex.DownloadManager next = new Caldanex.DownloadManager(5, ACTION, "books/");
        // A new manager reloads all six from the store as paused, none running.
        assertEquals("1.txt,2.epub,3.txt,4.pdf,5.epub,6.txt", paths(next.getPauseJob()));
        assertTrue(next.getRuningJob().isEmpty());
        // A reloaded task has not been started, paused or queued yet: it is not running.
        assertFalse(DownloadManagerCore.getPauseTask().get(url("1.txt")).isRunning());
    }

    @Test
    public void fiveRunTheSixthWaitsAndStartsWhenOneCompletes() throws Exception {
        startSix();
        assertEquals(5, manager.getRuningJob().size());
        assertEquals("6.txt", paths(manager.getWaitingJob()));
        // A second task for a URL already queued is refused.
        assertFalse(DownloadManagerCore.getInstance(app).addDownloadTask("again", url("2.epub")));

        // 6.txt can only finish after one of the first five frees a slot, and in the end all six
        // complete.
        waitForCompletion(url("6.txt"));
        waitFor(() -> manager.getCompletedJob().size() == 6);
    }
}
