/*
 * An About screen that shows the app version, closes when its title bar is tapped, and turns two
 * ranges of a privacy text into links. Both links open PrivacyActivity, each with its own "from"
 * extra. onCreate removes the window title before setting the layout, and initView then wires the
 * views. onResume and onPause report the screen to TCAgent.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shiguang.browser.R;
import com.tendcloud.tenddata.TCAgent;

public class AboutUs extends Activity {
    private RelativeLayout rlBack;
    private TextView tvAboutUs, tvAboutContent;

    /**
     * Asks PackageManager for this package's info and returns its versionName. If the lookup
     * throws, the result is an empty string; it can also be null if the package has no
     * versionName.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    private void initView() {
        rlBack = (RelativeLayout) findViewById(R.id.search_title_bar);
        tvAboutUs = (TextView) findViewById(R.id.tv_about_us);
        tvAboutContent = (TextView) findViewById(R.id.tv_about_us_content);
        tvAboutContent.setText("版本："+getAppVersionName(this));
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUs.this.finish();
            }
        });
        /*隐私政策*/
        TextView textView = (TextView) findViewById(R.id.priva_cc);
        // The spans use fixed character offsets, 0–5 and 7–11, into privacy_abc. If that string's
        // text changes, the offsets must change too, and offsets past its length make setSpan
        // throw.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.privacy_abc));
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutUs.this, PrivacyActivity.class);
                // Only the "from" value differs between the two links; PrivacyActivity receives
                // "2" from the first range and "1" from the second.
                intent.putExtra("from", "2");
                startActivity(intent);
            }
        }, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutUs.this, PrivacyActivity.class);
                intent.putExtra("from", "1");
                startActivity(intent);
            }
        }, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(stringBuilder);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_us);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }
}
