/*
 * Shows a small popup list that offers to add the current item as a bookmark, a shortcut, or, when
 * AppConfig.isEnabled(4) is true, a navigation entry. The constructor picks the two-row or
 * three-row list once and records the choice in hasNavigation. onItemClick later uses that flag to
 * map the tapped row position to a listener callback. Every row tap dismisses the popup before
 * notifying the listener, so setListener must be called before the user can tap a row.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.shiguang.browser.R;

public class AddToPopup implements OnItemClickListener {
	private PopupWindow popupWindow;
	private View contentView;
	private ListView listView;
	private Context context;
	private AddToListener listener;
	/**
	 * Fixed at construction; both the adapter's row order and the position mapping in onItemClick
	 * depend on it, so they must stay in step.
	 */
	private boolean hasNavigation;

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void setListener(AddToListener listener) {
		this.listener = listener;
	}

	public AddToPopup(Context context) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow_addto, null, false);
		listView = (ListView) contentView.findViewById(R.id.addto_listview);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);
		hasNavigation = AppConfig.isEnabled(4);

		if (hasNavigation)
			setupThreeItems();
		else
			setupTwoItems();
		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable, so the popup takes key input while it is shown; with outside touch off, a row
		// tap is the path that closes it here.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		popupWindow.update();
	}

	private void setupThreeItems() {
		// Row order here fixes positions 0, 1 and 2, which onItemClick maps to bookmark,
		// navigation and shortcut. Both arrays must have the same length and order.
		int labelIds[] = { R.string.addto_bookmark_text,
				R.string.addto_navigation_text, R.string.addto_shortcut_text };
		int iconIds[] = { R.drawable.addto_bookmark,
				R.drawable.addto_navigation, R.drawable.addto_shortcut };

		this.listView.setAdapter(new AddToAdapter(labelIds, iconIds));
	}

	private void setupTwoItems() {
		// In this two-row variant, position 1 is the shortcut rather than navigation, which is why
		// onItemClick branches on hasNavigation.
		int labelIds[] = { R.string.addto_bookmark_text,
				R.string.addto_shortcut_text };
		int iconIds[] = { R.drawable.addto_bookmark, R.drawable.addto_shortcut };

		listView.setAdapter(new AddToAdapter(labelIds, iconIds));
	}

	public void show(View parent, int x, int y) {
		// Because of the LEFT|TOP gravity, x and y are measured from the top-left of the window
		// that holds parent.
		popupWindow.showAtLocation(parent, Gravity.LEFT|Gravity.TOP, x, y);
	}

	public static abstract interface AddToListener {
		public abstract void onBookmarkSelected();

		public abstract void onShortcutSelected();

		public abstract void onNavigationSelected();
	}

	/**
	 * Adapter over two parallel resource-id arrays; the row count comes from labelIds, so iconIds
	 * must be at least as long.
	 */
	public class AddToAdapter extends BaseAdapter {
		private int[] labelIds;
		private int[] iconIds;

		public AddToAdapter(int[] labelIds, int[] iconIds) {
			this.labelIds = labelIds;
			this.iconIds = iconIds;
		}

		@Override
		public int getCount() {
			return labelIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row rather than reusing convertView.
			View view = inflate.inflate(R.layout.popupwindow_addto_item, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.addto_item_img);
			TextView textView = (TextView) view
					.findViewById(R.id.addto_item_text);
			ImageView line = (ImageView) view
					.findViewById(R.id.addto_item_line);
			imageView.setBackgroundResource(iconIds[position]);
			textView.setText(labelIds[position]);
			// The separator line is hidden only under the last row, e.g. position 2 of 3 or
			// position 1 of 2.
			if (position == labelIds.length - 1)
				line.setVisibility(View.INVISIBLE);
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The popup closes on every row click, before any callback runs.
		this.popupWindow.dismiss();

		// With navigation: 0 is bookmark, 1 is navigation, 2 is shortcut. Without it: 0 is
		// bookmark, 1 is shortcut. Any other position calls nothing.
		if (this.hasNavigation)
			switch (position) {
			case 0:
				this.listener.onBookmarkSelected();
				break;
			case 1:
				this.listener.onNavigationSelected();
				break;
			case 2:
				this.listener.onShortcutSelected();
				break;
			}
		else {
			if (!this.hasNavigation) {
				switch (position) {
				case 0:
					this.listener.onBookmarkSelected();
					break;
				case 1:
					this.listener.onShortcutSelected();
					break;
				}
			}
		}
	}
}
