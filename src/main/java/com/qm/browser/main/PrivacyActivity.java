/*
 * Shows either the user agreement or the privacy policy as HTML in a scrollable TextView, chosen
 * by the "from" intent extra.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.shiguang.browser.R;

public class PrivacyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView content = (TextView) findViewById(R.id.content);
        String type = getIntent().getStringExtra("from");
        // Only the exact string "2" picks the agreement; "1" or any other value shows the policy.
        if (type.equals("2")) {
            content.setText(Html.fromHtml(PrivacyActivity.this.getResources().getString(R.string.user_agreement)));
        } else {
            content.setText(Html.fromHtml(PrivacyActivity.this.getResources().getString(R.string.privacy_policy)));
        }
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
