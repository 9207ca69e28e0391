/*
 * Runs the app's launch flow. On first run it shows a non-cancellable consent dialog linking to
 * PrivacyActivity; later runs go straight to a permission check. Once permissions are held it
 * shows the splash layout, then opens MainController and finishes. The "appfirst" preference
 * (default true) is read in onCreate, onPause and onResume, and accepting the dialog sets it to
 * false. Permissions are checked in testCall and judged in show, while jumpToActivity posts a
 * delayed jump that onPause can cancel through the shared isClick flag.
 */
package com.qm.browser.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.uiframe.ThemedDialog;
import com.qm.browser.utils.SharedPrefsHelper;
import com.shiguang.browser.R;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Used both when requesting and in show's switch, and covers all three entries of permissions,
     * not only READ_PHONE_STATE.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private List<String> permissionsList = new ArrayList<>();
    private static LinearLayout splash_ll;
    private static Activity mContext;
    private static final String[] permissionsArray = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private TextView tvCountDownTime;
    private Timer timer;
    private static final int COUNTDOWNTIME = 1;

    /**
     * Set only in show after a grant. While it is 0, the 4-second test in jumpToActivity fails and
     * the jump delay stays 0.
     */
    private long stayTime = 0;
    /**
     * Set by onPause and cleared by show or by a jump runnable. It is volatile because the flag is
     * shared across callbacks.
     */
    private volatile boolean isClick = false;
    /**
     * Receives COUNTDOWNTIME from the timer. The switch has no cases, and returning false passes
     * the message on to the Handler's own handleMessage.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            }
            return false;
        }
    });

    private void loadBaiTong() {
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("网络未连接，请检查网络！");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Opens MainController at once, without the delay that jumpToActivity applies.
     */
    public void jumpMainactivity(View view) {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, MainController.class);
        startActivity(intent);
        finish();
    }

    /**
     * Delay: if under 4000 ms have passed since stayTime, it is 500 ms when Is_show is true and
     * 6000 ms when false; otherwise it is 0. For example, stayTime set 1 s ago with Is_show false
     * gives 6000 ms, while stayTime still 0 gives 0 ms.
     */
    public void jumpToActivity(boolean Is_show) {
        int time = 0;
        Log.e("yys", "=============1111aaaaaaa");
        if (System.currentTimeMillis() - stayTime < 4 * 1000) {
            if (Is_show) {
                time = 500;
            } else {
                time = 6000;
            }
            Log.e("yys", "=============1111aaaaaaa delayTime = " + time);
            // Each call stores a new Timer in the field. It sends COUNTDOWNTIME at once and then
            // every 6 s from its own thread until onPause or onDestroy cancels it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(COUNTDOWNTIME);
                }
            }, 0, 6 * 1000);
        }

        // The new Handler binds to the calling thread's looper, which is the main thread for the
        // callers here. Cancelling the timer does not remove this runnable, so the isClick check
        // decides whether it navigates.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("yys", "=============1111cccc = ");
                Intent intent = new Intent();
                // A pause after scheduling leaves isClick set. This run clears the flag and skips
                // navigation, so a later jumpToActivity call has to do the jump.
                if (isClick) {
                    isClick = false;
                } else {
                    intent.setClass(SplashActivity.this, MainController.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, time);
        Log.e("yys", "=============1111dddd = ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so a launch with no stored value takes the consent branch.
        boolean isf = SharedPrefsHelper.getInstance(this).getBoolean("appfirst", true);
        Log.e("yys", "=============111111111=================== isf = " + isf);
        if (isf) {
            Log.e("yys", "=============11111qqqq=================== isf = " + isf);
            View base = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
            final ThemedDialog dialog = new ThemedDialog(this, 0, 0, base, R.style.DialogTheme);
            TextView tv = base.findViewById(R.id.pri_con);
            // The spans below use fixed character ranges of this string: 107–113 and 114–120, with
            // exclusive ends. If privacy_simple changes, these must move too. A range past the
            // text length makes setSpan throw IndexOutOfBoundsException.
            String fullText = getString(R.string.privacy_simple);//总共的文本
            SpannableStringBuilder st = new SpannableStringBuilder(fullText);//创建一个可编辑文本对象
            ClickableSpan clickableSpan1 = new ClickableSpan() {  //用户协议的点击事件
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(SplashActivity.this, PrivacyActivity.class);
                    // PrivacyActivity shows the user agreement only for "2". The second link's "1"
                    // falls to the privacy policy.
                    intent.putExtra("from", "2");
                    startActivity(intent);
                }
            };
            //设置文本的点击事件
            st.setSpan(clickableSpan1, 107, 113, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#009ad6"));
            //设置文本的前景色
            st.setSpan(foregroundColorSpan1, 107, 113, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickableSpan = new ClickableSpan() {  //设置隐私政策文字的点击
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(SplashActivity.this, PrivacyActivity.class);
                    intent.putExtra("from", "1");
                    startActivity(intent);
                }
            };
            st.setSpan(clickableSpan, 114, 120, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#009ad6"));
            st.setSpan(foregroundColorSpan, 114, 120, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(st);
            tv.setMovementMethod(LinkMovementMethod.getInstance());  //开始响应点击事件

            TextView cl = base.findViewById(R.id.btn_cl);  //禁止获取，退出
            cl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining stores nothing, so appfirst stays true and the dialog appears
                    // again on the next launch.
                    finish();
                }
            });

            TextView tr = base.findViewById(R.id.btn_tr);
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If every permission is already held, testCall shows the splash and calls
                    // jumpToActivity(false). stayTime is still 0 then, so the jump fires with no
                    // delay.
                    testCall(SplashActivity.this, true);
                    // Once stored, onPause and onResume take their consent-given paths, as do
                    // later launches.
                    SharedPrefsHelper.getInstance(SplashActivity.this).putBoolean("appfirst", false);
                    dialog.dismiss();
                }
            });
            Log.e("yys", "=============1111bbb=================== isf = " + isf);
            // Not cancellable, so the two buttons are the only ways out.
            dialog.setCancelable(false);
            dialog.show();
            Log.e("yys", "=============11111ccc=================== isf = " + isf);

        } else {
            // Consent was already given: go straight to the permission check and the splash
            // screen. onResume schedules the jump, so it is not scheduled here as well.
            testCall(this, false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null if jumpToActivity never reached the 4-second branch.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed by returning true. Every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, while TCAgent.onResume runs only on the resume paths that
        // schedule a jump.
        TCAgent.onPause(this);
        boolean isf = SharedPrefsHelper.getInstance(this).getBoolean("appfirst", true);
        // After consent, a pause marks isClick so a pending jump runnable skips navigation, and it
        // stops the timer.
        if (!isf) {
            isClick = true;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        show(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isf = SharedPrefsHelper.getInstance(this).getBoolean("appfirst", true);
        if (!isf) {
            // Below API 23 permissions are granted at install time, so the jump is scheduled
            // without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
                // Without READ_PHONE_STATE, no jump is scheduled from here.
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    loadBaiTong();
                    // isClick is true after a pause, which within the 4-second window gives the
                    // 500 ms delay.
                    jumpToActivity(isClick);
                    TCAgent.onResume(this);
                }
            } else {
                loadBaiTong();
                jumpToActivity(isClick);
                TCAgent.onResume(this);
            }
        }
    }

    private final int mRequestCode = 100;
    private boolean isBaiTongGet = false;

    public void show(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                boolean isFail = false;
                // Any entry that is not granted sets isFail. With empty arrays the loop never
                // runs, so isFail stays false and the success branch runs.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isFail = true;
                    }
                }

                if (!isFail) {
                    Log.e("yys", "call phone stats  ok");
                    isClick = false; // the prompt's pause was no user leaving: onResume's jump runs
                    // With stayTime now current, a jumpToActivity call in the next 4 s waits 500
                    // or 6000 ms instead of 0.
                    stayTime = System.currentTimeMillis();
                    setContentView(R.layout.splash);
                    mContext = this;
                    splash_ll = findViewById(R.id.splash_ll);
                    tvCountDownTime = findViewById(R.id.tv_Count_Down);
                    showAd();
                } else {
                    // Any refused permission shows the toast and closes the splash.
                    Toast.makeText(this, "开启蓝莓商店的权限", Toast.LENGTH_LONG).show();
                    finish();
                    Log.e("yys", "call phone stats  fail");
                }
                break;
            default:
                break;
        }
    }

    public void showAd() {
        Log.e("yys", "kfzxhad   splash showAd");
    }

    public void testCall(Activity context, boolean Is_show) {
        // The list is a reused field, so it is cleared and each call collects only the permissions
        // missing at that moment.
        mPermissionList.clear();
        Log.e("yys", "LovelyActivity1111111111111111====================");
        for (int i = 0; i < permissions.length; i++) {
            boolean check = ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            if (!check)
                mPermissionList.add(permissions[i]);
        }
        if (mPermissionList.size() > 0) {
            // The whole permissions array is requested, not just the missing entries, so show
            // checks a result for every one.
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            Log.e("yys", "call phone stats  ok");
            setContentView(R.layout.splash);
            mContext = this;
            splash_ll = findViewById(R.id.splash_ll);
            tvCountDownTime = findViewById(R.id.tv_Count_Down);

            showAd();
            // Only a true Is_show schedules the jump from here.
            if (Is_show)
                jumpToActivity(false);
        }
    }

    /**
     * Checked by testCall. Any one missing triggers a request for all three.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    List<String> mPermissionList = new ArrayList<>();

}
