/*
 * ImageView for a navigation grid cell. It shows whatever bitmap NavigationPageRepository's
 * loadBitmap returns at once, and registers itself as the listener for the load. When onLoaded
 * fires, the bitmap is sent as message 0 to IconHandler, so setImageBitmap runs on the thread that
 * created the view.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class GridIcon extends ImageView implements NavImageLoader.ImageListener {
	private IconHandler handler;
	
	public GridIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handler = new IconHandler(this);
	}

	@Override
	public void onLoaded(Bitmap data) {
		Message.obtain(this.handler, 0, data).sendToTarget();
	}

	public void setImageData(NavigationItemList.ItemHolder data) {
		// The tag keeps the cell's ItemHolder, which FavGridPage reads back on clicks and context
		// menus.
		setTag(data);
		setImageBitmap(NavigationPageRepository.getInstance(getContext()).getImage(data.getIconUrl()).loadBitmap(this));   	
	}

	private static class IconHandler extends Handler {
		private final WeakReference<GridIcon> icon;
		
		public IconHandler(GridIcon icon) {
			this.icon = new WeakReference(icon);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				this.icon.get().setImageBitmap((Bitmap)msg.obj);
			}
		}
	}

}
