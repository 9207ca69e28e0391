/*
 * A dialog-style activity that lets the user confirm a title and then asks the launcher to add a
 * home-screen shortcut to a URL. onCreate fills both fields from the intent extras, if present.
 * When extras were passed, it also locks the URL field. The OK button rejects a blank title with a
 * toast. Otherwise it broadcasts the INSTALL_SHORTCUT intent and finishes, while Cancel just
 * finishes.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

public class AddWebPageToShortcut extends Activity {
    private String mTitle;

    private String mUrl;

    private EditText mTitleEditText;

    private EditText mUrlEditText;

    private Button mOkButton;

    private Button mCancelButton;

    private TextView mDalogTittle;

    private Context context;

    /**
     * Builds the launcher broadcast. The shortcut carries the name, an icon resource and an inner
     * intent with a custom action and the URL as data. Setting "duplicate" to false asks the
     * launcher not to add a second shortcut with the same name.
     */
    private void addWebPageToShortcut() {
        // 生成 intent data
        Intent shortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式标题
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mTitle);

        // 是否重复
        shortcutIntent.putExtra("duplicate", false);

        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(this, R.drawable.addto_screen_icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        // 快捷方式的动作
        Intent intent = new Intent("skymobi.intent.action.OPENSHORTCUT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Uri.parse does not validate the text, so an empty or malformed URL is still sent.
        intent.setData(Uri.parse(mUrl));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        // 发送广播
        sendBroadcast(shortcutIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the shared BrowserApp instance, including its context and modules, before the
        // layout is loaded.
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        setContentView(R.layout.edit_bookmark_activity);
        context = this;
        // 添加
        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
        mDalogTittle = (TextView) findViewById(R.id.diglog_title);
        mOkButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
        mCancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);

        // 确定
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 读取编辑的标题和网址
                mTitle = mTitleEditText.getText().toString();
                mUrl = mUrlEditText.getText().toString();

                // getText().toString() does not return null, so the trim check is what matters. A
                // title made only of spaces is rejected, and the activity stays open. The URL is
                // not checked.
                if (mTitle == null || mTitle.trim().equals("")) {
                    Toast.makeText(context,
                            context.getString(R.string.custom_nav_add_text_title_toast),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // 添加快捷方式
                addWebPageToShortcut();

                // 退出activity
                finish();
            }
        });

        // 取消
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出activity
                finish();
            }
        });

        // Without extras, both fields start empty and the URL stays editable.
        Bundle bundle = getIntent().getExtras();
        // 添加数据
        if (bundle != null) {
            String title = bundle
                    .getString("EXTRA_ID_BOOKMARK_TITLE");
            if (title != null && title.length() > 0) {
                mTitleEditText.setText(title);
            }

            String url = bundle.getString("EXTRA_ID_BOOKMARK_URL");
            if (url != null && url.length() > 0) {
                mUrlEditText.setText(url);
            } else {
                // When no URL was passed, the field shows the hint instead.
                mUrlEditText.setHint("http://");
            }

            // 网址颜色
            mUrlEditText.setTextColor(getResources().getColor(
                    R.color.addto_shortcut_url_text));
            // 网址背景色
            mUrlEditText.setBackgroundColor(getResources().getColor(
                    R.color.system_setting_item_line_press));
            // The URL field is disabled whenever extras are present, whether or not a URL was
            // among them.
            mUrlEditText.setEnabled(false);
        }
        // 标题
        mDalogTittle.setText(R.string.addto_shortcut_text);
    }

    /**
     * 调用后台方法，分析相关统计数据
     */
    public void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int count) {
        // Passes the arguments straight to Statistics.recordEvent on the calling thread.
        Statistics.getInstance().recordEvent(eventType, sourceType, sourceData, count);
    }
}
