/*
 * Builds in code a dialog asking the user to allow usage access so rewards can be granted. It
 * shows a dark card with a title and an explanation. Below them, a white bar holds this app's
 * icon, its name and a close image, followed by a confirm button. The whole view tree is built in
 * the constructor and only attached in onCreate, so setConfirmListener can be called before the
 * dialog is shown. Every size is a multiple of spacing1 or spacing2, both from DeviceUtil.dpToPx.
 */
package com.solsatia.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.solsatia.offerwall.DeviceUtil;
import com.solsatia.offerwall.DrawableUtil;

public class UsageTipDialog extends Dialog implements OnKeyListener {

    private Context context;
    private RelativeLayout rootLayout;
    private LayoutParams params;

    public UsageTipDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because the platform rejects it
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The empty BitmapDrawable replaces the window's default framed background, so only the
        // card drawn by mainLayout shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable()); // 去掉默认边框
        setContentView(rootLayout);
        // Touches outside the card do not dismiss it; cancelable is left at its default, so the
        // back key still can.
        setCanceledOnTouchOutside(false);
    }

    @SuppressLint("NewApi")
    private void initViews() {
        int spacing1 = DeviceUtil.dpToPx(context, 5);
        int spacing2 = DeviceUtil.dpToPx(context, 2);

        // params gets a fresh LayoutParams before each view is configured, so no two views share
        // one object.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // setBackgroundColor installs a ColorDrawable, so getBackground is non-null when setAlpha
        // is called.
        rootLayout.getBackground().setAlpha(50);
        rootLayout.setLayoutParams(params);

        RelativeLayout mainLayout = new RelativeLayout(context);
        // The card is 65 by 52 spacing1 units, and the white bar (58 units) and the button (25
        // units) are centred within that width.
        params = new LayoutParams(65 * spacing1, 52 * spacing1);
        mainLayout.setLayoutParams(params);
        mainLayout.setBackgroundDrawable(DrawableUtil.createBackground(5, 15, Color.rgb(50, 64, 77)));

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = 3 * spacing1;
        params.topMargin = 2 * spacing1;

        TextView tipTitle = new TextView(context);
        tipTitle.setTextSize(19);
        tipTitle.setTextColor(Color.WHITE);
        tipTitle.setText("温馨提示");
        tipTitle.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = 5 * spacing1;
        params.rightMargin = 5 * spacing1;
        params.topMargin = 10 * spacing1;

        TextView tipText = new TextView(context);
        tipText.setTextSize(15);
        tipText.setTextColor(Color.WHITE);
        // Fixed ids let RelativeLayout rules reference siblings: 1001 lets whiteLayout sit BELOW
        // the text, and 1002 lets appName sit RIGHT_OF the icon.
        int tipTextId = 1001;
        tipText.setId(tipTextId);
        tipText.setText("为了保证您能正常获取到奖励，请允许本应用查看应用的使用情况，点击下面 设置 按钮，在设置界面中找到应用，并打开开关即可！");
        tipText.setLayoutParams(params);

        RelativeLayout whiteLayout = new RelativeLayout(context);
        params = new LayoutParams(58 * spacing1, 7 * spacing1);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, tipTextId);
        params.topMargin = 4 * spacing1;
        whiteLayout.setLayoutParams(params);
        whiteLayout.setBackgroundDrawable(DrawableUtil.createBackground(8, 25, Color.WHITE));

        int appIconId = 1002;
        ImageView appIcon = new ImageView(context);
        appIcon.setId(appIconId);
        // The icon and the name shown in the bar both come from the host app's own package.
        Drawable appIconDrawable = DeviceUtil.getAppIcon(context, context.getPackageName());
        appIcon.setImageDrawable(appIconDrawable);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.topMargin = spacing2;
        params.bottomMargin = spacing2;
        appIcon.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, appIconId);

        TextView appName = new TextView(context);
        appName.setText(DeviceUtil.getAppName(context));
        appName.setTextColor(Color.BLACK);
        appName.setLayoutParams(params);

        ImageView closeView = new ImageView(context);
        Bitmap closeBitmap = DrawableUtil.getCloseBitmap();
        closeView.setImageBitmap(closeBitmap);
        params = new LayoutParams(7 * spacing1, 7 * spacing1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = 2 * spacing1;
        closeView.setLayoutParams(params);

        whiteLayout.addView(appIcon);
        whiteLayout.addView(appName);
        whiteLayout.addView(closeView);

        confirmButton = new Button(context);
        confirmButton.setGravity(Gravity.CENTER);
        params = new LayoutParams(25 * spacing1, 7 * spacing1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = 5 * spacing1;

        confirmButton.setLayoutParams(params);
        // The button's own pixel width and height, 25 by 7 spacing1, are passed so the background
        // drawable matches its size.
        confirmButton.setBackgroundDrawable(DrawableUtil.createButtonBackground(params.width, params.height));
        confirmButton.setTextSize(15);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.getPaint().setFakeBoldText(true);
        confirmButton.setText("现在去设置");
        // Zero padding leaves the full 7-unit height of the button for its text.
        confirmButton.setPadding(0, 0, 0, 0);

        mainLayout.addView(tipTitle);
        mainLayout.addView(tipText);
        mainLayout.addView(whiteLayout);
        mainLayout.addView(confirmButton);

        rootLayout.addView(mainLayout);
    }

    /**
     * Declared after initViews but without an initializer, so the button assigned during the
     * constructor keeps its value.
     */
    private Button confirmButton;

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    /**
     * Returns false, leaving the key event unconsumed for normal handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
