/*
 * Runs the app's launch screen. onCreate sets up the BrowserApp singleton, then shows a privacy
 * consent dialog on first entry or goes straight to testCall. Accepting the dialog clears the
 * first-entry flag and calls testCall; declining finishes the activity. testCall records which of
 * the listed permissions are missing, shows the splash layout with a countdown view that opens
 * MainController when tapped, and schedules a delayed jump to MainController. show handles
 * permission results for request code 1, and onResume forwards to MainController when isClick is
 * set.
 */
package com.qm.browser.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.uiframe.ThemedDialog;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 开屏广告
 */
public class EntryActivity extends AppCompatActivity {

    /**
     * Countdown view, re-bound each time the splash layout is set; a tap on it opens
     * MainController and finishes this activity.
     */
    private TextView tvCountDownTime;
    /**
     * Volatile because it is read both by the delayed Runnable and by onResume; when true,
     * onResume forwards to MainController and the Runnable does nothing.
     */
    private volatile boolean isClick = false;
    private final int mRequestCode = 100;
    /**
     * Static reference to the container of the most recently inflated splash layout.
     */
    private static LinearLayout splash_ll;
    /**
     * Permissions that testCall checks; each one not yet granted is added to mPermissionList.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE ,
            Manifest.permission.READ_EXTERNAL_STORAGE ,
            Manifest.permission.WRITE_EXTERNAL_STORAGE   ,
    };

    /**
     * Cleared at the start of every testCall, so it lists only the permissions missing at the
     * latest check.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Request code matched in show; any other code falls through the switch and does nothing.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

    /**
     * Builds a privacy dialog from dialog_privacy whose text holds two clickable links, a decline
     * button and an accept button.
     */
    public void fristEntryDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        final ThemedDialog dialog = new ThemedDialog(EntryActivity.this, 0, 0, view, R.style.DialogTheme);
        TextView tvPri = (TextView) view.findViewById(R.id.pri_con);
        SpannableStringBuilder span = new SpannableStringBuilder(getString(R.string.privacy_simple));
        // Links characters 107 to 113 of privacy_simple to PrivacyActivity with extra from set to
        // 2; the second link, over 114 to 120, sends 1. Both ranges must fit inside the string, or
        // setSpan throws IndexOutOfBoundsException.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryActivity.this, PrivacyActivity.class);
                intent.putExtra("from", "2");
                startActivity(intent);
            }
        }, 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colours the same range as the link so the clickable text stands out.
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryActivity.this, PrivacyActivity.class);
                intent.putExtra("from", "1");
                startActivity(intent);
            }
        }, 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置文字
        tvPri.setText(span);
        // Without LinkMovementMethod the TextView does not pass taps to its ClickableSpans.
        tvPri.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView btn_cl = (TextView) view.findViewById(R.id.btn_cl);
        btn_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining leaves the first-entry flag set, so the dialog appears again on the
                // next launch.
                finish();
            }
        });
        final TextView btn_tr = (TextView) view.findViewById(R.id.btn_tr);

        btn_tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Clearing the flag before continuing sends later launches through the else branch
                // of onCreate.
                AppConfig.setFristEntryBrowser(false);
                testCall(EntryActivity.this,true);
            }
        });

        // A non-cancelable dialog cannot be dismissed with back or an outside tap, so one of the
        // two buttons must be pressed.
        dialog.setCancelable(false);
        dialog.show();

    }


    /**
     * Schedules the automatic move from the splash to MainController.
     */
    public void jumpToActivity(boolean isExpose) {


        Log.e("yys","=============1111aaaaaaa");

        // Fires after 5000 ms on the main thread. It opens MainController only while isClick is
        // false and the activity is not finishing, so a tap on the countdown or back, which have
        // already finished it, is not followed by a second start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("yys","=============1111cccc" +" = ");
                if (!isClick && !isFinishing()) {
                    Intent intent = new Intent();
                    intent.setClass(EntryActivity.this, MainController.class);
                    startActivity(intent);
                    finish();
                }
            }
        },5000);
        Log.e("yys","=============1111dddd" +" = ");

    }

    @Override
    public void onCreate(Bundle onSaveInstanceState) {

        super.onCreate(onSaveInstanceState);
        // The singleton must exist and have its context set before AppConfig is read below.
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        // The dialog shows only while the stored first-entry flag reads true; the accept button
        // sets it to false.
        if (AppConfig.getFristEntryBrowser(true)) {
            fristEntryDialog();
        } else {
            testCall(this,true);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("yys", "LovelyActivityaaaaa1111111111111111" + "====================");
        // Handling is passed to show, which checks the request code.
        show(requestCode,permissions,grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("yys", "LovelyActivitybbbbb11111111111" + "====================");

        // When isClick is set, coming back to this screen goes straight on to MainController
        // instead of staying on the splash.
        if(isClick){
            Intent intent = new Intent();
            intent.setClass(EntryActivity.this, MainController.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * For request code 1, sets the same splash as testCall, then starts MainController at once and
     * finishes.
     */
    public void show(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
            {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    }
                }


                Log.e("yys", "call phone stats  ok");
                setContentView(R.layout.splash);
                splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
                tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
                tvCountDownTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EntryActivity.this, MainController.class);
                        startActivity(intent);
                        finish();
                    }
                });
                showAd();
                Intent intent = new Intent(EntryActivity.this, MainController.class);
                startActivity(intent);
                finish();


                return;
            }

        }

    }


    public void showAd() {
        Log.e("yys", "kfzxhad" + " " + "splash showAd");

    }


    /**
     * Checks each permission in permissions, then shows the splash and, when isBack is true,
     * starts the delayed jump.
     */
    public void testCall(final Activity ac,boolean isBack) {

        mPermissionList.clear();//清空没有通过的权限

        Log.e("yys", "LovelyActivity1111111111111111" + "====================");

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        Log.e("yys", "LovelyActivity222221111111111111111" + "====================");

        Log.e("yys", "LovelyActivity4444441111111111111111" + "====================");


        Log.e("yys", "call phone stats  ok");
        // Replaces whatever content was set before, such as the first-entry screen, with the
        // splash layout.
        setContentView(R.layout.splash);
        splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
        tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
        // Tapping finishes the activity, so the pending delayed Runnable sees isFinishing() and
        // does not start MainController a second time.
        tvCountDownTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EntryActivity.this, MainController.class);
                startActivity(intent);
                finish();
            }
        });
        showAd();
        // Both shown callers pass true, so each call schedules a delayed jump.
        if(isBack) {
            jumpToActivity(false);
        }


    }

}
