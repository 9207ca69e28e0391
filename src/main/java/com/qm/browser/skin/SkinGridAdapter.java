/*
 * Feeds the skin grid with one cell per SkinItem from SkinManager's list, showing its thumbnail, a
 * check or not-downloaded badge, and a name. The list reference is read in the constructor and
 * again only in refresh, so callers call refresh before notifyDataSetChanged to show a new list. A
 * cell whose thumbnail is missing shows a default background and asks SkinManager to load the
 * thumbnail for that position.
 */
package com.qm.browser.skin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.shiguang.browser.R;

import java.util.List;
import java.util.Locale;

/**
 * 类名：SkinGridAdapter.java </br>
 * 功能：皮肤管理适配器 </br>
 */

public class SkinGridAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ViewHolder viewHolder;
	private List<SkinItem> skins = null;
	/**
	 * Read once at construction; a later locale change only affects adapters created afterwards.
	 */
	private String language = Locale.getDefault().getLanguage().toLowerCase();

	public SkinGridAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		skins = SkinManager.getInstance().getSkinItems();
	}

	public void refresh() {
		skins = SkinManager.getInstance().getSkinItems();
	}

	@Override
	public int getCount() {
		return skins.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed here; the activity works by position through SkinManager instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells keep their ViewHolder in the tag, so the three views are looked up once
		// per inflated cell.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.skinmanager_grigview_item,
					null);
			viewHolder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.skin_gridview_item_img);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.skin_gridview_item_text);
			viewHolder.checkView = (ImageView) convertView
					.findViewById(R.id.skin_gridview_item_choose);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			BitmapDrawable bmp = skins.get(position).getThumbnail();
			if (bmp == null) {// 缩略图不存在则发起下载缩略图
				viewHolder.thumbnailView
						.setBackgroundResource(R.drawable.skin_listitem_default_bg);
				// Called on every bind while the thumbnail is missing, so scrolling back over the
				// cell asks again for the same position.
				SkinManager.getInstance().loadThumbnail(position);
			} else {// 缩略图存在
				viewHolder.thumbnailView.setBackgroundDrawable(bmp);
			}

			// The current position shows the choose mark; other downloaded items show no badge,
			// and items not downloaded show the undownload mark.
			if (position == SkinManager.getInstance().getCurrentPosition()) {// 选中项
				viewHolder.checkView.setVisibility(View.VISIBLE);
				viewHolder.checkView
						.setBackgroundResource(R.drawable.skin_listitem_choose);
			} else {
				if (skins.get(position).isDownloaded() == true) {// 未选中项
					viewHolder.checkView.setVisibility(View.GONE);
				} else {// 未下载项
					viewHolder.checkView.setVisibility(View.VISIBLE);
					viewHolder.checkView
							.setBackgroundResource(R.drawable.skin_listitem_undownload);
				}
			}

			// Chinese locales show the stored name; others show "Default" at position 0 and
			// otherwise the English label plus the position, e.g. position 3 becomes the label
			// followed by " 3".
			if (language.equals("zh")) {
				viewHolder.nameView.setText(skins.get(position).getName());
			} else {
				if (position == 0) {// 默认皮肤名字
					viewHolder.nameView.setText("Default");
				} else {// 皮肤名字
					viewHolder.nameView.setText(context.getResources().getString(
							R.string.skin_manager_name_en)
							+ " " + position);
				}
			}

		} catch (Exception e) {
			// Any failure, such as a position outside the list, resets the cell to the default
			// background, the to-download text and no badge.
			viewHolder.thumbnailView
					.setBackgroundResource(R.drawable.skin_listitem_default_bg);
			viewHolder.nameView.setText(R.string.skin_manager_to_download);
			viewHolder.checkView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView thumbnailView;
		public TextView nameView;
		public ImageView checkView;
	}

}
