/*
 * An abstract base activity that puts off building its screen until the user has accepted a
 * privacy dialog (on first run) and all listed permissions are granted. Subclasses supply
 * getLayoutResId, initViews and action, which run in that order. They run either at once from
 * initPermission or later from onRequestPermissionsResult. Declining the dialog or denying any
 * permission finishes the activity. The first-run flag in AppConfig is cleared only when the user
 * agrees, so declining shows the dialog again on the next launch.
 */
package com.qm.browser.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.uiframe.ThemedDialog;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The permissions checked on each start. If any is missing, all three are requested together.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Refilled by each initPermission call; only its size decides whether a request is made.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Tags the request so that onRequestPermissionsResult handles only its own answer.
     */
    private final int mRequestCode = 100;

    /**
     * The savedInstanceState given to onCreate, handed to action once the permissions are granted.
     */
    Bundle msavedInstanceState = null;

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void action(@Nullable Bundle savedInstanceState);


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The subclass hook runs before super.onCreate and before any content view exists.
        onStartCreate();
        super.onCreate(savedInstanceState);
        msavedInstanceState = savedInstanceState;
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        // On first run, the dialog must be answered before the permission check and the subclass
        // setup can happen.
        if(AppConfig.getAppFirst(true)) {
            View layout = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
            final ThemedDialog dialog = new ThemedDialog(this, 0, 0, layout, R.style.DialogTheme);
            TextView textView = (TextView) layout.findViewById(R.id.pri_con);
            // The link spans use fixed offsets, 107–113 and 114–120, into privacy_simple. Editing
            // that text means moving the offsets, and offsets past its end make setSpan throw.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.privacy_simple));
            stringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BaseActivity.this, PrivacyActivity.class);
                    intent.putExtra("from", "2");
                    startActivity(intent);
                }
            }, 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")),107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BaseActivity.this, PrivacyActivity.class);
                    intent.putExtra("from", "1");
                    startActivity(intent);
                }
            }, 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(stringBuilder);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            TextView declineButton = (TextView) layout.findViewById(R.id.btn_cl);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining only finishes the activity. The first-run flag stays set, so the
                    // dialog returns on the next launch.
                    finish();
                }
            });
            TextView agreeButton = (TextView) layout.findViewById(R.id.btn_tr);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission check starts before the flag is cleared and the dialog is
                    // dismissed. If the permissions are already granted, the subclass views are
                    // built while the dialog is still up.
                    initPermission();
                    AppConfig.setAppFirst(false);
                    dialog.dismiss();
                }
            });
            // The dialog cannot be dismissed with Back; the user must press one of the two
            // buttons.
            dialog.setCancelable(false);
            dialog.show();
        }else
            initPermission();
    }

    private  void initPermission() {
        // 逐个判断你要的权限是否已经通过
        mPermissionList.clear();
        Log.e("yys","LovelyActivity1111111111111111====================");

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);// 添加还未授予的权限
            }
        }

        // 申请权限
        if (mPermissionList.size() > 0) {// 有权限没有通过，需要申请
            // Requests the full array rather than only mPermissionList. The answer arrives in
            // onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            // 说明权限都已经通过，可以做你想做的事情去
            setContentView(getLayoutResId());
            initViews();
            action(msavedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("yys", "onRequestPermissionsResult ====== mRequestCode = " + requestCode);
        // Results for other request codes go only to super.
        if (mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            for (int i = 0; i < grantResults.length; i++) {
                // Any denial closes the activity. An empty result array, which happens when the
                // request is interrupted, counts as all granted.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            Log.e("yys", "onRequestPermissionsResult ====== hasPermissionDismiss = " + hasPermissionDismiss);

            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                this.finish();
            } else {
                // 全部权限通过，可以进行下一步操作。。。
                setContentView(getLayoutResId());
                initViews();
                action(msavedInstanceState);
            }
        }
        // super is called after the handling, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 打开此界面时要做的事情
     */
    protected void onStartCreate() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
