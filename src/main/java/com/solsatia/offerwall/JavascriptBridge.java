/*
 * Exposes methods that JavaScript in a WebView page calls to start ad tasks and downloads. Each
 * task method takes a Base64 string, decodes it with DesCipher into JSON describing the ad, and
 * then either launches the installed app and reports, or starts a download through
 * DownloadManager. Results that the page must not handle are sent to the Handler as message codes:
 * 2 asks for usage-access permission, and 1 closes the page. Reports to the server run on separate
 * threads so the bridge call returns without waiting for them.
 */
package com.solsatia.offerwall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.List;

import com.solsatia.download.DownloadDbHelper;
import com.solsatia.download.DownloadManager;
import com.solsatia.download.DownloadTask;
import com.solsatia.report.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class JavascriptBridge {

    private Context context;
    private DownloadDbHelper taskDb;
    Handler handler;

    /**
     * 初始化js回调
     *
     */
    public JavascriptBridge(Context context, Handler handler) {
        // The same DownloadDbHelper instance is held for the bridge's lifetime and is used to look
        // up finished downloads by ad id.
        taskDb = DownloadDbHelper.getInstance(context);
        this.context = context;
        this.handler = handler;
    }

    @JavascriptInterface
    public void showSource(String html) {
    }

    // Flow: decode, check permission, parse, save the task JSON, then branch on whether the
    // package is installed. Any missing or mistyped JSON field ends the call before anything is
    // saved. The step is read from the key "setp".
    @JavascriptInterface
    public void startTask(String str) {
        String decodedStr = "";
        int ad_id = 0;
        String ad_name = "";
        String pkg_name = "";
        String url = "";
        int step = 0;
        int use_time = 0;
        int status = 0;
        String md5 = "";
        int is_free = 0;
        LogUtil.debug("JavascriptUtil", "call startTask str=" + str);
        decodedStr = DesCipher.decodeBase64(str, true);
        LogUtil.debug("JavascriptUtil", "call startTask decodedStr=" + decodedStr);

        // 有使用情况访问设置页面但未授权时，先请求授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (context.getPackageManager().resolveActivity(intent, 0) != null && !PackageUtil.hasUsageAccess(context)) {
                handler.sendEmptyMessage(2);
                return;
            }
        }

        try {
            JSONObject json = new JSONObject(decodedStr);
            ad_id = json.getInt("ad_id");
            ad_name = json.getString("ad_name");
            pkg_name = json.getString("package_name");
            url = json.getString("url");
            step = json.getInt("setp");
            use_time = json.getInt("use_time");
            status = json.getInt("status");
            md5 = json.getString("md5");
            is_free = json.getInt("is_free");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }

        try {
            // 判断当前包名任务是否已安装过
            boolean installed = DeviceUtil.isPackageInstalled(context, pkg_name);
            // 保存任务信息
            AppPrefs.setTaskInfo(ad_id, decodedStr);
            // Installed branch: the app is launched first. A task starts only if a finished
            // download record exists for this ad and status is 0 or 1 (strictly between -1 and 2).
            // Installed apps with no such record are only reported as installed.
            if (installed) {
                // 启动该APP
                DeviceUtil.launchApp(context, pkg_name);
                DownloadTask finishedTask = taskDb.getFinishedByAdId(ad_id);
                // 是否已领取过该包名
                if (finishedTask != null) {
                    if (status > -1 && status < 2) {
                        LogUtil.debug("JavascriptUtil", "开始进行任务,adName=" + ad_name);
                        // 开始任务
                        TaskManager taskManager = new TaskManager();
                        taskManager.startTask(context, handler, ad_name, pkg_name, use_time, ad_id, step);
                        // 由于是已安装过当前包名，此时直接提交“任务完成”
                        Thread th = new TaskFinishThread(this, ad_id, step);
                        th.start();
                    } else {
                        LogUtil.debug("JavascriptUtil", "任务已经完成过了,adName=" + ad_name);
                    }
                } else {
                    // 处理一下【已安装该包名，但没用该APP记录】
                    RequestHelper.reportAppInstalled(pkg_name, DeviceUtil.getVersionNameOrDefault(context, pkg_name));
                }
            } else {
                // 取下载记录
                DownloadDbHelper db = DownloadDbHelper.getInstance(context);
                // The download records are read before startDownload runs, so the "received"
                // report is sent only when this ad had no record from earlier calls.
                List<DownloadTask> tasks = db.getDownloadsByAdId(ad_id);
                startDownload(ad_id, ad_name, pkg_name, url, md5, is_free);
                // 之前没有下载记录时，提交“任务已领取”
                if (tasks.size() < 1) {
                    Thread th = new TaskReceivedThread(this, ad_id, step);
                    th.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Works like startTask but with no permission check, no task bookkeeping and no task reports.
    // A download started here always uses mode 1.
    @JavascriptInterface
    public void freeDown(String str) {
        String decodedStr = "";
        int ad_id = 0;
        String ad_name = "";
        String pkg_name = "";
        String url = "";
        String md5 = "";

        LogUtil.debug("JavascriptUtil", "call freeDown str=" + str);
        decodedStr = DesCipher.decodeBase64(str, true);
        LogUtil.debug("JavascriptUtil", "call freeDown decodedStr=" + decodedStr);

        try {
            JSONObject json = new JSONObject(decodedStr);
            ad_id = json.getInt("ad_id");
            ad_name = json.getString("ad_name");
            pkg_name = json.getString("package_name");
            url = json.getString("url");
            md5 = json.getString("md5");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            // 判断当前包名任务是否已安装过，如果已安装
            if (DeviceUtil.isPackageInstalled(context, pkg_name)) {
                // 启动该APP
                DeviceUtil.launchApp(context, pkg_name);

                // 标记为已完成此APP的下载安装
                RequestHelper.reportAppInstalled(pkg_name, DeviceUtil.getVersionNameOrDefault(context, pkg_name));
            } else { // 仅用于免流量下载
                // 下载
                startDownload(ad_id, ad_name, pkg_name, url, md5, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始后台下载任务
     *
     * @return
     */
    private int startDownload(int ad_id, String ad_name, String pkg_name, String url, String md5, int is_free) {
        String toastStr = "开始下载 " + ad_name;
        Toast.makeText(this.context, toastStr, Toast.LENGTH_LONG).show();

        DownloadManager downloadManager = new DownloadManager(this.context);
        String fn = url.substring(url.lastIndexOf('/') + 1);
        DownloadTask task = new DownloadTask();
        task.setFileName(fn);
        task.setName(ad_name);
        task.setUrl(url);
        task.setChecksum(md5);
        task.setPackageName(pkg_name);
        task.setId(ad_id);
        task.setMode(is_free);
        int result = downloadManager.startDownload(task);

        if (result == 2) {
            Toast.makeText(this.context, "不能同时下载3个以上任务！ ", Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * 判断当前APP是否存在
     *
     * @param packageName
     * @return
     */
    @JavascriptInterface
    public int isExistApp(String packageName) {
        LogUtil.debug("JavascriptUtil", "call isExistApp packageName=" + packageName);
        if (DeviceUtil.isPackageInstalled(this.context, packageName))
            return 1; // APP已经安装
        else
            return 0; // APP还未安装
    }

    /**
     * 关闭wap页，返回offer墙
     */
    @JavascriptInterface
    public void goBack() {
        LogUtil.debug("JavascriptUtil", "goBack");
        // Message 1 is sent only while a context is set. It asks the Handler's owner to close the
        // page.
        if (this.context != null) {
            handler.sendEmptyMessage(1);
        }
    }
}
