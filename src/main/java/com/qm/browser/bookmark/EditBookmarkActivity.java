package com.qm.browser.bookmark;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.shiguang.browser.R;

/**
 * Edits the title and url of a bookmark. The extra EXTRA_ID_BOOKMARK_ID is the row id, or -1 to add
 * a new bookmark; the title and url extras fill the fields. Returns RESULT_OK once saved.
 */
public class EditBookmarkActivity extends Activity {

	private long mId;

	private EditText mTitleEditText;

	private EditText mUrlEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_bookmark_activity);
		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
		Button okButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
		Button cancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);

		// A missing extra also gives -1, so an intent without an id adds a new bookmark.
		mId = getIntent().getLongExtra("EXTRA_ID_BOOKMARK_ID", -1);
		mTitleEditText.setText(getIntent().getStringExtra("EXTRA_ID_BOOKMARK_TITLE"));
		mUrlEditText.setText(getIntent().getStringExtra("EXTRA_ID_BOOKMARK_URL"));
		((TextView) findViewById(R.id.diglog_title)).setText(mId == -1 ? R.string.addto_bookmark_text
				: R.string.BookmarksListActivity_MenuEditBookmark);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mTitleEditText.getText().toString().trim();
				String url = mUrlEditText.getText().toString().trim();
				// Both fields are trimmed first, so input of only spaces is rejected here with a
				// toast.
				if (title.equals("")) {
					Toast.makeText(EditBookmarkActivity.this, R.string.custom_nav_add_text_title_toast,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (url.equals("")) {
					Toast.makeText(EditBookmarkActivity.this, R.string.custom_nav_add_text_address_toast,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mId == -1) {
					BookmarkStore.addBookmark(title, url);
				} else {
					BookmarkStore.updateBookmark(mId, title, url);
				}
				// RESULT_OK is set even when addBookmark found the url already bookmarked. That
				// outcome reaches only the BookmarkStore callbacks.
				setResult(RESULT_OK);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
