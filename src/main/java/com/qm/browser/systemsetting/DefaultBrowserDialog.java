package com.qm.browser.systemsetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.shiguang.browser.R;

/**
 * 设置默认浏览器对话框: used when this app may not set the preferred activity itself. OK clears the
 * current default browser (through its app details screen) or, when there is none, opens the check
 * address so the system chooser offers this browser "always"; MainController then reports the outcome.
 */
public class DefaultBrowserDialog extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultbrowser_dialog);
		findViewById(R.id.defaultbrowser_ok).setOnClickListener(this);
		findViewById(R.id.defaultbrowser_cancel).setOnClickListener(this);
	}

	/**
	 * The package that opens a web link without asking: "android" when the chooser asks, null when
	 * nothing can open it.
	 */
	public static String getCurrentBrowserPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.defaultbrowser_url)));
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null || info.activityInfo == null) {
			return null;
		}
		return info.activityInfo.packageName;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.defaultbrowser_ok) {
			String current = getCurrentBrowserPackageName(this);
			if (current != null && !current.equals("android") && !current.equals(getPackageName())) {
				// Another browser is the default; only its app details screen can clear that.
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + current)));
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.defaultbrowser_url))));
			}
		}
		finish();
	}
}
