/*
 * Keeps one advert slot's container view filled with adverts. The constructor asks AdvertManager
 * for adverts at once and schedules a timer that requests them again from the network. Answers
 * arrive as messages to the handler, which swaps in an image rotator, a text rotator or an empty
 * container. Each show method releases whichever rotator view is current before it builds the new
 * one, so at most one of imageView and textView is set at a time. Callers add getContainer() to
 * their layout, forward pause and resume, and call destroy to release the views and cancel the
 * timer.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shiguang.browser.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementBlock implements View.OnClickListener {

	private Context context = null;
	private AdvertCallback listener = null;
	private int slotId;
	private FrameLayout container = null;
	private AdvertisementImageView imageView = null;
	private AdvertisementTextView textView = null;
	private int blockId;
	private Timer timer = null;
	private int position;
	private ImageView closeButton = null;
	private boolean closable = false;
	private boolean whiteBackground = false;
	/**
	 * Cleared by the close button; once it is false, the handler ignores every later advert
	 * result, including those from the timer or from register().
	 */
	private boolean visible = true;

	/**
	 * 创建时查询广告数据，并定期刷新
	 */
	public AdvertisementBlock(Context context, AdvertCallback listener,
			int blockId, int slotId, boolean closable, boolean whiteBackground) {
		this.context = context;
		this.listener = listener;
		this.blockId = blockId;
		this.slotId = slotId;
		this.closable = closable;
		this.whiteBackground = whiteBackground;

		container = new FrameLayout(this.context);
		// The container gets LinearLayout params: full width, with a height that wraps whichever
		// advert view is added.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(layoutParams);
		
		if (this.whiteBackground == true) {
			container.setBackgroundColor(Color.WHITE);
		}
		
		// 首先要进行广告请求
		AdvertManager.getInstance().queryAdverts(this, handler, this.blockId, this.slotId);

		// 定期请求广告
		timer = new Timer("AdvertisementBlock");
		// The timer thread first fires 5000 ms after construction and then repeats every
		// getExpireTime(slotId) milliseconds, a value read only once, here; it only issues
		// requests, and results come back through handler.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (AdvertManager.getInstance() != null) {
					AdvertManager.getInstance().requestNetworkAdverts(
							AdvertisementBlock.this, handler, blockId,
							AdvertisementBlock.this.slotId);
				}
			}
		}, 5000L,
				AdvertManager.getInstance().getExpireTime(slotId));

	}

	public FrameLayout getContainer() {
		return container;
	}

	/**
	 * 显示图片广告
	 * @param adverts
	 */
	public void showImageAds(List<ImageAdvert> adverts) {
		if (imageView != null) {
			imageView.release();
			imageView = null;
		}
		
		if (textView != null) {
			textView.release();
			textView = null;
		}

		imageView = new AdvertisementImageView(context);
		// slotId is passed as the view's block position, which the view reports back when an
		// advert is clicked.
		imageView.start(adverts, listener, position, slotId);
		// removeAllViews also drops any earlier close button, so only one is ever shown.
		container.removeAllViews();
		container.addView(imageView);
		
		// The button is added after the advert view, so the FrameLayout draws it on top, centred
		// vertically at the right edge.
		if (closable == true) {
			closeButton = new ImageView(context);
			closeButton.setOnClickListener(this);
			
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			btnParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			closeButton.setBackgroundResource(R.drawable.close_tab);
			closeButton.setLayoutParams(btnParams);
			container.addView(closeButton);
		}
	}

	/**
	 * 再次注册以显示广告
	 */
	public void register() {
		// Repeats the constructor's query; its results still have to pass the visible check in the
		// handler.
		AdvertManager.getInstance().queryAdverts(this, handler, this.blockId, this.slotId);
	}

	/**
	 * 显示文字广告
	 * @param adverts
	 */
	public void showTextAds(List<TextAdvert> adverts) {
		if (textView != null) {
			textView.release();
			textView = null;
		}
		
		if (imageView != null) {
			imageView.release();
			imageView = null;
		}

		textView = new AdvertisementTextView(context);
		textView.start(adverts, listener, position, slotId);
		// The same swap as for image adverts, followed by the same optional close button.
		container.removeAllViews();
		container.addView(textView);
		
		if (closable == true) {
			closeButton = new ImageView(context);
			closeButton.setOnClickListener(this);
			
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			btnParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			closeButton.setBackgroundResource(R.drawable.close_tab);
			closeButton.setLayoutParams(btnParams);
			container.addView(closeButton);
		}

	}

	/**
	 * 让文字和图片广告控件暂停滚动。
	 */
	public void pause() {
		if (textView != null) {
			textView.pause();
		}

		if (imageView != null) {
			imageView.pause();
		}
	}

	/**
	 * 让文字和图片广告控件恢复滚动。
	 */
	public void resume() {
		if (textView != null) {
			textView.resume();
		}

		if (imageView != null) {
			imageView.resume();
		}
	}

	/**
	 * 销毁广告定时器线程和广告布局子控件
	 */
	public void destroy() {
		// 先释放广告控件上获得的资源
		if (textView != null) {
			// Each view's release stops its rotator thread and reports its current advert to
			// AdvertManager as shown.
			textView.release();
		}

		if (imageView != null) {
			imageView.release();
		}

		// 将定时器释放
		if (timer != null) {
			// Timer.cancel stops future runs, but a run already executing on the timer thread is
			// allowed to finish.
			timer.cancel();
		}
	}

	/**
	 * 广告消息处理
	 */
	private Handler handler = new Handler() {
		// Field initializers run before the constructor body, so handler already exists when the
		// constructor passes it to AdvertManager; the no-argument Handler binds to the
		// constructing thread's Looper, so these view changes run on that thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only what == 1 is handled; every other message is ignored.
			case 1:
				if (visible == true) {
					// arg1: 3 图片广告，2 文字广告，4 无广告
					if (msg.arg1 == 3 && msg.obj != null) {
						List<ImageAdvert> images = (List<ImageAdvert>) msg.obj;
						showImageAds(images);
					}
					
					if (msg.arg1 == 2 && msg.obj != null) {
						List<TextAdvert> texts = (List<TextAdvert>) msg.obj;
						showTextAds(texts);
					}
					
					// With no adverts the container shows nothing; a null list, or an arg1 other
					// than 2, 3 or 4, leaves the current view as it is.
					if (msg.arg1 == 4) {
						container.removeAllViews();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Hides the block: visible stays false, so later results are ignored, and
		// onStateChanged(true) tells the listener.
		visible = false;
		container.removeAllViews();
		listener.onStateChanged(true);
	}
}
