/*
 * Homepage setting screen built on BaseSpinnerCustomPreferenceActivity: spinner position 0 maps to
 * about:start, 1 to about:blank and 2 to an editable custom address.
 * setSpinnerValueFromPreferences maps the stored GeneralHomePage value back to a position, and
 * onOk saves whatever the text field holds through AppConfig.
 */
package com.qm.browser.systemsetting;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qm.browser.config.AppConfig;
import com.shiguang.browser.R;

public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}



	@Override
	protected int getSpinnerPromptId()
	{
		// @formatter:off
		return R.string.HomepagePreferenceActivity_Prompt; 
		// @formatter:on
	}

	@Override
	protected int getSpinnerValuesArrayId()
	{
		// @formatter:off
		return R.array.HomepageValues; 
		// @formatter:on
	}

	@Override
	protected void onOk()
	{
		AppConfig.setHomepage(mCustomEditText.getText().toString());
	}

	@Override
	protected void onSpinnerItemSelected(int pos)
	{
		// Fixed choices lock the field and fill in their address; any unknown position behaves
		// like position 0.
		switch (pos)
		{
			case 0:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText("about:start");
				break;
			case 1:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText("about:blank");
				break;
			case 2:
				mCustomEditText.setEnabled(true);
				// Entering custom clears the field only when it still holds one of the fixed
				// addresses, keeping any custom text already there.
				if (mCustomEditText.getText().toString().equals("about:start") || mCustomEditText.getText().toString().equals("about:blank"))
				{
					// 清空之前的内容
					mCustomEditText.setText(null);
				}
				break;
			default:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText("about:start");
				break;
		}
	}

	@Override
	protected void setSpinnerValueFromPreferences()
	{
		// Any stored value other than the two fixed addresses selects custom and is shown for
		// editing; a missing key counts as about:start.
		String homepage = PreferenceManager.getDefaultSharedPreferences(HomepagePreferenceActivity.this).getString("GeneralHomePage", "about:start");
		if (homepage.equals("about:start"))
		{
			mSpinner.setSelection(0);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:start");
		}
		else if (homepage.equals("about:blank"))
		{
			mSpinner.setSelection(1);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:blank");
		}
		else
		{
			mSpinner.setSelection(2);
			mCustomEditText.setEnabled(true);
			mCustomEditText.setText(homepage);
		}
	}
}
