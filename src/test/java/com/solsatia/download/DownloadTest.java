/*
 * Tests the download path through its effects: the file bytes, DownloadDbHelper rows, the server's
 * request log, toasts, notifications and the installer intent. Each test starts work through the
 * bridge or through YoManage.init, which restores saved tasks, then waits with await before
 * checking. The server log records a ranged fetch as "path Range bytes=a-b", which the range
 * counts rely on. saveStoppedDownload writes a half-finished three-thread download straight into
 * the file and the database, so restart tests can resume it.
 */
package com.solsatia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.solsatia.Harness;
import com.solsatia.YoA;
import com.solsatia.YoManage;
import com.solsatia.YoS;
import com.solsatia.offerwall.AppPrefs;
import com.solsatia.offerwall.JavascriptBridge;
import com.solsatia.offerwall.NotificationHelper;
import com.solsatia.stub.OfferServer.Offer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends Harness {

    private DownloadDbHelper db() {
        // The same instance the SDK uses; Harness clears it before each test.
        return DownloadDbHelper.getInstance(app);
    }

    private void assertInstallerOpenedFor(Offer offer) {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The file URI must match apkFile, i.e. the download directory plus package name plus
        // ".apk".
        assertEquals(Uri.fromFile(apkFile(offer)), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void startTaskDownloadsInThreeRangesThenOpensInstaller() throws Exception {
        YoA wall = openWall();
        bridge(wall).startTask(payload(notes));
        assertEquals("开始下载 Notes", ShadowToast.getTextOfLatestToast());
        // The two /ad/status requests are the status 2 and status 3 reports checked below, so
        // waiting on both avoids a race with the final report.
        await(() -> DownloadManager.runningTasks.isEmpty() && requests("/ad/status").size() == 2);

        assertArrayEquals(notes.apk, Files.readAllBytes(apkFile(notes).toPath()));
        // The finished row keeps the version, and the per-thread rows are removed once the file is
        // complete.
        assertEquals("1.2", db().getFinishedByAdId(1).getVersion());
        assertTrue(db().getDownloadsByAdId(1).isEmpty());
        // One ranged request per download thread.
        assertEquals(3, requests("/apk/com.example.notes.apk Range").size());
        // Exactly one task-received report, the one whose handler message reloads the wall.
        assertEquals(1, requests("/ad/progress?appKey=key&userId=user&adId=1&step=1&status=1").size());
        assertEquals(1, requests("/ad/status?appKey=key&userId=user&adId=1&status=2").size());
        assertEquals(1, requests("/ad/status?appKey=key&userId=user&adId=1&status=3").size());
        assertInstallerOpenedFor(notes);
        assertEquals(Arrays.asList("下载完成，请点击安装！"), notificationTexts());
        // the "task received" report reloads the wall
        await(() -> shadowOf(webView(wall)).getReloadInvocations() == 1);
    }

    @Test
    public void installNotificationStartsYoSThatInstallsTheFile() {
        DownloadTask task = new DownloadTask();
        task.setId(1);
        task.setName("Notes");
        task.setFileName("com.example.notes.apk");
        // A task with only id, name and file name is enough to build the install notification.
        NotificationHelper.showInstallNotification(app, task);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The saved intent of the tap PendingIntent is what the system would deliver to YoS.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // startCommand(0, 1) runs onStartCommand with flags 0 and startId 1; the installer must
        // open on the file named by the intent.
        Robolectric.buildService(YoS.class, tap).create().startCommand(0, 1);
        assertInstallerOpenedFor(notes);
    }

    @Test
    public void freeDownDownloadsOrLaunchesAndReportsInstalledApp() throws Exception {
        JavascriptBridge bridge = bridge(openWall());
        bridge.freeDown(payload(notes));
        await(() -> DownloadManager.runningTasks.isEmpty() && db().getFinishedByAdId(1) != null);
        // A freeDown download is stored with mode 1 and, unlike startTask, sends no /ad/progress
        // report.
        assertEquals(1, db().getFinishedByAdId(1).getMode());
        assertTrue(requests("/ad/progress").isEmpty());

        install(notes.pkg, "1.2");
        // Once the app is installed, a second freeDown reports it to /app/installed, marks it
        // reported and starts its launch intent.
        bridge.freeDown(payload(notes));
        assertEquals(1, requests("/app/installed?appKey=key&userId=user&package=com.example.notes&version=1.2").size());
        assertTrue(AppPrefs.isAppReported(notes.pkg));
        assertEquals(notes.pkg, shadowOf(app).getNextStartedActivity().getPackage());
        assertInstallerOpenedFor(notes); // from the download, started before the launch
    }

    /** A download of Notes from url stopped with thread 0 done, thread 1 at 100 bytes and thread 2 not begun. */
    private void saveStoppedDownload(String url) throws Exception {
        // The file is split into three blocks and the last takes the remainder. For 1000 bytes,
        // block is 333, the ranges are 0-332, 333-665 and 666-999, and the block sizes are 333,
        // 333 and 334.
        int size = notes.apk.length, block = size / 3;
        byte[] partial = new byte[size];
        // Copies block + 100 bytes, i.e. all of thread 0's range and the first 100 of thread 1's;
        // the rest stays zero.
        System.arraycopy(notes.apk, 0, partial, 0, block + 100);
        apkFile(notes).getParentFile().mkdirs();
        Files.write(apkFile(notes).toPath(), partial);
        for (int i = 0; i < 3; i++) {
            DownloadTask thread = new DownloadTask();
            thread.setId(1);
            thread.setName("Notes");
            thread.setFileName("com.example.notes.apk");
            thread.setUrl(url);
            thread.setPackageName(notes.pkg);
            thread.setFileSize(size);
            thread.setThreadId(i);
            thread.setStartPos(i * block);
            thread.setEndPos(i < 2 ? (i + 1) * block - 1 : size - 1);
            thread.setBlockSize(i < 2 ? block : size - 2 * block);
            thread.setStatus(1);
            db().insertDownload(thread);
        }
        // Records thread 0 as having its full block and thread 1 as having 100 bytes.
        db().updateProgress(1, 0, block, 0);
        db().updateProgress(1, 1, 100, 1);
    }

    @Test
    public void restartResumesEachThreadFromItsSavedPosition() throws Exception {
        saveStoppedDownload(server.base() + "/apk/com.example.notes.apk");
        int size = notes.apk.length, block = size / 3;
        // A second init acts as a restart, because init restores unfinished tasks.
        YoManage.init(app, "key", "user");
        await(() -> db().getFinishedByAdId(1) != null);
        assertArrayEquals(notes.apk, Files.readAllBytes(apkFile(notes).toPath()));
        // Only the unfinished parts are fetched; for 1000 bytes these are 433-665 and 666-999, and
        // thread 0 is never asked for. Sorted because the threads' requests arrive in any order.
        assertEquals(Arrays.asList("/apk/com.example.notes.apk Range bytes=" + (block + 100) + "-" + (2 * block - 1),
                "/apk/com.example.notes.apk Range bytes=" + 2 * block + "-" + (size - 1)),
                requests("/apk/").stream().sorted().collect(Collectors.toList()));
        assertInstallerOpenedFor(notes);
    }

    @Test
    public void threadRowsWithoutTheirFileStartTheDownloadAfresh() throws Exception {
        saveStoppedDownload(server.base() + "/apk/com.example.notes.apk");
        // Thread rows with no file behind them must not be trusted, so all three ranges are
        // fetched again.
        apkFile(notes).delete();
        YoManage.init(app, "key", "user");
        await(() -> db().getFinishedByAdId(1) != null);
        assertArrayEquals(notes.apk, Files.readAllBytes(apkFile(notes).toPath()));
        assertEquals(3, requests("/apk/com.example.notes.apk Range").size());
    }

    @Test
    public void stalledRangeTimesOutAndIsFetchedAgainWhileTheResumedTaskStaysRunning() throws Exception {
        AtomicInteger ranges = new AtomicInteger();
        server.http.createContext("/stall.apk", ex -> {
            // matches() has to run before group() can be read; the header has the form
            // bytes=start-end.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(ex.getRequestHeaders().getFirst("Range"));
            range.matches();
            // Inclusive range, so bytes=433-665 gives 665 - 433 + 1 = 233 bytes.
            int start = Integer.parseInt(range.group(1)), length = Integer.parseInt(range.group(2)) - start + 1;
            // Announces the full length, so the client keeps waiting for the rest of the stalled
            // range.
            ex.sendResponseHeaders(206, length);
            // getAndIncrement counts every ranged request, and only the very first one stalls.
            if (ranges.getAndIncrement() == 0) { // the first range stops after one byte
                ex.getResponseBody().write(notes.apk, start, 1);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                }
            } else {
                ex.getResponseBody().write(notes.apk, start, length);
            }
            ex.close();
        });
        saveStoppedDownload(server.base() + "/stall.apk");
        YoManage.init(app, "key", "user");
        // Two ranges requested while the first is still stalled, yet the task must stay in
        // runningTasks.
        await(() -> ranges.get() == 2);
        assertTrue(DownloadManager.runningTasks.containsKey(1));
        await(() -> db().getFinishedByAdId(1) != null);
        assertArrayEquals(notes.apk, Files.readAllBytes(apkFile(notes).toPath()));
        // Three: the stalled range was requested once more after it timed out.
        assertEquals(3, ranges.get());
    }

    @Test
    public void fileAlreadyDownloadedAndValidIsInstalledAtOnce() throws Exception {
        apkFile(notes).getParentFile().mkdirs();
        // A complete, valid APK already in place is installed without any /apk/ request.
        Files.write(apkFile(notes).toPath(), notes.apk);
        bridge(openWall()).startTask(payload(notes));
        await(() -> DownloadManager.runningTasks.isEmpty());
        assertTrue(requests("/apk/").isEmpty());
        assertEquals("1.2", db().getFinishedByAdId(1).getVersion());
        assertInstallerOpenedFor(notes);
        assertEquals(Arrays.asList("下载完成，请点击安装！"), notificationTexts());
    }

    @Test
    public void fourthDownloadAtOnceIsRefusedAndSecondStartIgnored() throws Exception {
        JavascriptBridge bridge = bridge(openWall());
        for (int adId = 2; adId <= 4; adId++) {
            // Adds offers 2, 3 and 4, so four distinct downloads can be attempted.
            server.add(new Offer(adId, "App" + adId, "com.example.app" + adId, "1.0", 10, 1));
        }
        bridge.startTask(payload(notes));
        bridge.startTask(payload(server.offers.get(2)));
        bridge.startTask(payload(server.offers.get(3)));
        // A repeat start of a running offer still shows the Notes start toast but must not fetch
        // again (checked below).
        bridge.startTask(payload(notes));
        assertEquals("开始下载 Notes", ShadowToast.getTextOfLatestToast());
        bridge.startTask(payload(server.offers.get(4)));
        // Refused as the fourth distinct download; the text is matched exactly, trailing space
        // included.
        assertEquals("不能同时下载3个以上任务！ ", ShadowToast.getTextOfLatestToast());
        await(() -> DownloadManager.runningTasks.isEmpty());
        // Filtering by path alone also counts the ranged lines, so subtracting the ranged ones
        // leaves the unranged requests, exactly one for Notes.
        assertEquals(1, requests("/apk/com.example.notes.apk").size() - requests("/apk/com.example.notes.apk Range").size());
        assertNull(db().getFinishedByAdId(4));
    }

    @Test
    public void offersThatCannotBeDownloadedEndInAnError() throws Exception {
        JavascriptBridge bridge = bridge(openWall());
        Offer gone = new Offer(2, "Gone", "com.example.gone", "1.0", 10, 1); // not served: 404
        Offer broken = new Offer(3, "Broken", "com.example.broken", "1.0", 10, 1);
        // Served bytes that DeviceUtil.getArchiveVersion can't read as an APK.
        broken.apk = "not an apk at all".getBytes();
        server.add(broken);
        // A payload that isn't Base64 decodes to "" and must store no task info.
        bridge.startTask("%% not base64 %%");
        assertNull(AppPrefs.getTaskInfo(0));
        bridge.startTask(payload(gone));
        bridge.startTask(payload(broken));
        // One error notification each for Gone and Broken.
        await(() -> DownloadManager.runningTasks.isEmpty() && notificationTexts().size() == 2);

        // size not available (5) and a file that fails the check (9, reported as 7)
        assertEquals(Arrays.asList("文件下载错误", "文件下载错误"), notificationTexts());
        await(() -> requests("/ad/status?appKey=key&userId=user&adId=3&status=7").size() == 1);
        assertNull(db().getFinishedByAdId(3));
        assertTrue(db().getDownloadsByAdId(3).isEmpty());
        // Gone never reaches ranged fetching, as its size request already fails.
        assertTrue(requests("/apk/com.example.gone.apk Range").isEmpty());
    }

    @Test
    public void lostNetworkPausesAndKeepsTheThreadRows() throws Exception {
        bridge(openWall()).startTask(payload(notes));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DeviceUtil.isNetworkConnected returns false and the download
        // pauses.
        shadowOf(cm).setActiveNetworkInfo(null);
        await(() -> DownloadManager.runningTasks.isEmpty());
        assertEquals(Arrays.asList("网络异常，下载暂停"), notificationTexts());
        // The three thread rows stay so the download can resume later, and no finished row is
        // written.
        assertEquals(3, db().getDownloadsByAdId(1).size());
        assertNull(db().getFinishedByAdId(1));
    }

    @Test
    public void http416DropsTheFileAndRetriesWhileTheCountIsAtMostThree() throws Exception {
        // a server whose file shrank: it gives a size, then refuses every range
        AtomicInteger tries = new AtomicInteger();
        server.http.createContext("/shrunk.apk", ex -> {
            if (ex.getRequestHeaders().getFirst("Range") == null) {
                tries.incrementAndGet();
                // The unranged request announces 3000 bytes, but every ranged one is refused with
                // 416.
                ex.sendResponseHeaders(200, 3000);
                ex.getResponseBody().write(new byte[3000]);
            } else {
                ex.sendResponseHeaders(416, -1);
            }
            ex.close();
        });
        String json = "{\"ad_id\":5,\"ad_name\":\"Shrunk\",\"package_name\":\"com.example.shrunk\",\"url\":\"" + server.base()
                + "/shrunk.apk\",\"setp\":1,\"use_time\":1,\"status\":0,\"md5\":\"\",\"is_free\":0}";
        // Base64 of the JSON keys the bridge reads, as the wall page would send it.
        bridge(openWall()).startTask(Base64.getEncoder().encodeToString(json.getBytes()));
        // tries counts the unranged size requests; the test waits for five with nothing left
        // running.
        await(() -> tries.get() == 5 && DownloadManager.runningTasks.isEmpty());
        Thread.sleep(1500);
        // Still five after 1.5 s, so the retries have stopped.
        assertEquals(5, tries.get());
        assertTrue(DownloadManager.runningTasks.isEmpty());
        assertTrue(db().getDownloadsByAdId(5).isEmpty());
        // The partial file is deleted along with the thread rows.
        assertFalse(new File(DownloadTask.getDownloadDir() + "shrunk.apk").exists());
    }
}
