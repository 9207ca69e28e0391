package com.qm.browser.systemsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.shiguang.browser.R;

/**
 * Base of the settings screens that offer fixed choices in a spinner plus a custom value in an edit
 * box: the subclass names the prompt and the choices, fills both from its preference, follows the
 * selection and saves the edit box on OK.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	protected Spinner mSpinner;
	protected EditText mCustomEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spinner_custom_preference);
		mSpinner = (Spinner) findViewById(R.id.SpinnerCustomPreference_Spinner);
		mCustomEditText = (EditText) findViewById(R.id.SpinnerCustomPreference_EditText);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getSpinnerValuesArrayId(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setPrompt(getString(getSpinnerPromptId()));
		mSpinner.setAdapter(adapter);
		setSpinnerValueFromPreferences();
		mSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.SpinnerCustomPreference_BtnOk).setOnClickListener(this);
		findViewById(R.id.SpinnerCustomPreference_BtnCancel).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		onSpinnerItemSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// The spinner always holds a choice; there is nothing to follow.
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.SpinnerCustomPreference_BtnOk)
		{
			onOk();
		}
		finish();
	}

	protected abstract int getSpinnerPromptId();

	protected abstract int getSpinnerValuesArrayId();

	protected abstract void onOk();

	protected abstract void onSpinnerItemSelected(int pos);

	protected abstract void setSpinnerValueFromPreferences();
}
