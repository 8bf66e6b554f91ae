package com.solsatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.solsatia.offerwall.JavascriptBridge;
import com.solsatia.report.RequestHelper;
import com.solsatia.ui.UsageTipDialog;

/**
 * The offer wall: the server's wall page in a WebView, whose JavaScript calls the SDK through
 * JavascriptBridge under the name "offerwall".
 */
public class YoA extends Activity {

    WebView webView;

    /**
     * Messages from the bridge: 1 closes the wall, 2 asks for usage access, 3 reloads the page.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                finish();
            } else if (msg.what == 2) {
                showUsageTip();
            } else if (msg.what == 3) {
                webView.reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptBridge(this, handler), "offerwall");
        setContentView(webView);
        webView.loadUrl(RequestHelper.wallUrl());
    }

    private void showUsageTip() {
        final UsageTipDialog dialog = new UsageTipDialog(this);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
