/*
 * Turns numeric message codes into UI actions on this handler's thread. Code 0 shows a completion
 * toast, and 2 relaunches the host app on one device brand. Code 3 shows a minimum-use reminder,
 * and 4 passes arg1 and arg2 to the registered PointListener. Every branch reads the static
 * context that TaskManager.startTask stores, so these messages only work after a startTask call.
 */
package com.solsatia.offerwall;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solsatia.PointListener;
import com.solsatia.YoManage;

class TaskHandler extends Handler {

	final TaskManager manager;

	TaskHandler(TaskManager manager) {
		this.manager = manager;
	}
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			Toast.makeText(TaskManager.context, "已经完成使用时长", Toast.LENGTH_LONG).show();
		} else if (msg.what == 2) {
			if (Build.BRAND.equals("Xiaomi")) {
				DeviceUtil.launchApp(TaskManager.context, TaskManager.context.getPackageName());
				LogUtil.debug("AdTaskUtil", "Xiaomi openAppByPackage packageName="
						+ TaskManager.context.getPackageName());
			}
			LogUtil.debug("AdTaskUtil",
					"openAppByPackage=" + TaskManager.context.getPackageName());
		} else if (msg.what == 3) {
			int timeSeconds = msg.arg1;
			// Integer division drops leftover seconds, so an arg1 of 90 shows 1 minute.
			int timeMinutes = timeSeconds / 60;
			Toast.makeText(TaskManager.context, "打开使用" + timeMinutes + "分钟以上才可以获得奖励哦！", Toast.LENGTH_LONG).show();

			LogUtil.debug("AdTaskUtil", "打开使用" + timeMinutes + "分钟以上才可以获得奖励哦！");
		} else if (msg.what == 4) {
			PointListener listener = YoManage.getPointListener();
			if (listener != null) {
				listener.givePointResult(msg.arg1, msg.arg2);
			}
		}
		super.handleMessage(msg);
	}
	
}
