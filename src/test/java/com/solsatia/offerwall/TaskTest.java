/*
 * Drives the offer task flow through the wall's JavaScript bridge. An app is installed, optionally
 * recorded as a finished download and given foreground time, and then startTask is called with
 * that app's offer payload. The tests then check TaskManager.runningTasks, toasts, the requests
 * that reach the test server and AppPrefs task info. Between them they cover a long enough use, a
 * use that is too short, an app that is installed but has no download record, and a progress
 * report kept while the server can't be reached and sent later.
 */
package com.solsatia.offerwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.solsatia.Harness;
import com.solsatia.YoA;
import com.solsatia.YoManage;
import com.solsatia.download.DownloadDbHelper;
import com.solsatia.download.DownloadTask;
import com.solsatia.report.RequestHelper;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

public class TaskTest extends Harness {

    /** Notes installed through the wall, and used for so many ms today. */
    private void installedThroughWallAndUsed(long useMillis) {
        install(notes.pkg, "1.2");
        // The finished download row ties notes to the wall; without it the app counts as installed
        // elsewhere, as the third test shows.
        DownloadTask finished = new DownloadTask();
        finished.setId(1);
        finished.setPackageName(notes.pkg);
        DownloadDbHelper.getInstance(app).insertFinished(finished);
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Daily usage ending now; the tests pass 1500 and 400 ms to land on either side of what
        // the task accepts.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(notes.pkg)
                .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setTotalTimeInForeground(useMillis).build());
    }

    @Test
    public void usedLongEnoughGivesTheServersPointsToTheHost() throws Exception {
        installedThroughWallAndUsed(1500);
        YoA wall = openWall();
        bridge(wall).startTask(payload(notes));
        // startTask opens notes itself, and task info for ad 1 is saved while it runs.
        assertEquals(notes.pkg, shadowOf(app).getNextStartedActivity().getPackage());
        assertNotNull(AppPrefs.getTaskInfo(1));
        // Completion is asynchronous, so the test waits until the host has received points and no
        // task is still running.
        await(() -> points != null && TaskManager.runningTasks.isEmpty());

        assertArrayEquals(new int[] {30, 30}, points);
        // Exactly one progress report with step 1 and status 2 reaches the server, and the task
        // info is removed once it is done.
        assertEquals(1, requests("/ad/progress?appKey=key&userId=user&adId=1&step=1&status=2").size());
        assertTrue(ShadowToast.showedToast("已经完成使用时长"));
        assertNull(AppPrefs.getTaskInfo(1));
        // The wall page is reloaded once after completion, later than the points arrive, so this
        // needs its own wait.
        await(() -> shadowOf(webView(wall)).getReloadInvocations() == 1);
    }

    @Test
    public void usageTooShortTimesOutWithReminderAndNoReport() throws Exception {
        installedThroughWallAndUsed(400);
        bridge(openWall()).startTask(payload(notes));
        // While it waits for enough use, the task is tracked under the key "1-1".
        assertTrue(TaskManager.runningTasks.containsKey("1-1"));
        // The task leaves runningTasks without completing; the reminder toast is the only outcome
        // the host sees.
        await(() -> TaskManager.runningTasks.isEmpty());
        assertTrue(ShadowToast.showedToast("打开使用0分钟以上才可以获得奖励哦！"));
        // No status 2 report is sent and no points arrive, but the task info stays saved.
        assertTrue(requests("/ad/progress?appKey=key&userId=user&adId=1&step=1&status=2").isEmpty());
        assertNull(points);
        assertNotNull(AppPrefs.getTaskInfo(1));
    }

    @Test
    public void installedAppWithoutDownloadRecordIsReportedInstalled() throws Exception {
        install(notes.pkg, "1.2");
        // Without a download record, no task starts; the app is reported once with its package and
        // version, and it is marked as reported.
        bridge(openWall()).startTask(payload(notes));
        assertEquals(1, requests("/app/installed?appKey=key&userId=user&package=com.example.notes&version=1.2").size());
        assertTrue(AppPrefs.isAppReported(notes.pkg));
        assertTrue(TaskManager.runningTasks.isEmpty());
    }

    @Test
    public void progressReportThatCannotBeSentIsKeptAndSentLater() throws Exception {
        // Binding port 0 and closing it yields a free port with nothing listening, so the report
        // at 167 fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        YoManage.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        // On failure reportAdProgress returns -1 and keeps the report in AppPrefs as JSON.
        assertEquals(-1, RequestHelper.reportAdProgress(null, 1, 1, 2));
        assertEquals("{\"adId\":1,\"step\":1,\"status\":2}", AppPrefs.getReportTaskStep());

        YoManage.setServerUrl(server.base());
        // Once the server URL points back at the live server, the saved report is sent exactly
        // once and the stored value is cleared to "".
        RequestHelper.resendPendingReport();
        assertEquals(1, requests("/ad/progress?appKey=key&userId=user&adId=1&step=1&status=2").size());
        assertEquals("", AppPrefs.getReportTaskStep());
    }
}
