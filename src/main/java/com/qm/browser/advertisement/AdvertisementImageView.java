/*
 * A 50dp banner that shows a list of image adverts one at a time, with a caption drawn over the
 * image. start() stores the list, picks the first advert flagged show == 1, and launches an
 * ImageRotator thread that posts message 1 every 5 s and advances currentIndex, wrapping to 0. On
 * the thread that created the view, the handler loads the current image with Universal Image
 * Loader. If loading takes more than 800 ms, a delayed message 2 shows the advert's caption or a
 * loading text, and message 3 clears it. release() reports the current advert as shown to
 * AdvertManager, drops pending messages, stops the thread and clears the list.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Handler codes: 1 shows the current advert, 2 shows the caption after a slow load, and 3 clears
 * the caption.
 */
public class AdvertisementImageView extends RelativeLayout implements View.OnClickListener {

	private ImageView imageView = null;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<ImageAdvert> adverts = null;
	/**
	 * Written by the rotator thread and read on the handler's thread when an advert is shown or
	 * clicked.
	 */
	private int currentIndex = 0;
	private ImageRotator rotator = null;
	private boolean paused = false;
	private AdvertCallback listener = null; // 用来接收广告结果
	private boolean toggle = true;
	private TextView captionView = null;
	private int blockPosition = -1; // 广告位的下标
	
	/**
	 * Only this constructor builds the image, the caption and the display options that
	 * showCurrentAd relies on.
	 */
	public AdvertisementImageView(Context context) {
		super(context);

		// Fixed 50dp height, which both the image and the caption fill.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils
				.dipToPx(context, 50.0f));
		setLayoutParams(params);

		imageView = new ImageView(context);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(this);
		addView(imageView);

		// 图片文字
		captionView = new TextView(context);
		// The caption is added after the image, so it draws over the image, starting 67dp from the
		// left edge.
		LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		captionView.setGravity(Gravity.CENTER_VERTICAL);
		textParams.leftMargin = DisplayUtils
				.dipToPx(context, 67.0f);
		captionView.setTextColor(Color.parseColor("#FFFFFF"));
		// The size comes from dipToPx and is applied in PX units, so the TextView does not scale
		// it again.
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dipToPx(context, 13.0f));
		captionView.setSingleLine();
		addView(captionView, textParams);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.build();
		// The loader singleton must be initialized before displayImage is used, and this happens
		// before any start call.
		ImageLoader.getInstance().init(config);

		// Decodes images as RGB_565 and shows navadimg while loading, for an empty URL and on
		// failure.
		displayOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.navadimg)
				.showImageForEmptyUri(R.drawable.navadimg).showImageOnFail(R.drawable.navadimg)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	public AdvertisementImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示当前广告。
	 */
	public void showCurrentAd() {
		// Reads adverts.get(currentIndex) on the handler thread, so start must first have supplied
		// a non-empty list.
		captionView.setText("");
		imageLoader.displayImage(adverts.get(currentIndex).getImageUrl(),
				imageView, displayOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String uri, View view) {
						captionView.setText("");
						view.setBackgroundResource(R.drawable.navadimg);
						// If the image is still loading 800 ms later, message 2 clears the bitmap
						// and shows the caption or the loading text.
						handler.sendEmptyMessageDelayed(2, 800);

					}

					@Override
					public void onLoadingCancelled(String uri, View view) {

					}

					@Override
					public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
						// 图片加载成功后就去掉“加载中...”文案
						if (handler != null && handler.hasMessages(2)) {
							// Only while message 2 is still pending: it is cancelled, so the
							// loading text never appears for a fast load.
							handler.removeMessages(2);
							handler.sendEmptyMessage(3);
						}
						captionView.setText("");
					}

					@Override
					public void onLoadingFailed(String uri, View view, FailReason failReason) {

					}
				});
	}

	public void start(List<ImageAdvert> adverts, AdvertCallback listener,
			int position, int blockPosition) {
		this.adverts = adverts;
		this.listener = listener;
		this.blockPosition = blockPosition;

		// 找出第一个 show 标记为 1 的广告，找不到则从第一个广告开始
		int index = 0;
		// If no advert has show == 1, currentIndex keeps its current value, which is 0 on a new or
		// released view.
		for (ImageAdvert advert : this.adverts) {
			if (advert.getShow() == 1) {
				currentIndex = index;
				break;
			}
			index += 1;
		}

		rotator = new ImageRotator();
		// Each start call launches one rotator thread, which release stops.
		new Thread(rotator, "AdvertisementImageView").start();
	}

	/**
	 * 暂停滚动。
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * 恢复滚动。
	 */
	public void resume() {
		paused = false;
	}

	/**
	 * 停止广告轮换，销毁广告控件
	 */
	public void release() {
		// The block and ad ids of the advert on screen go to AdvertManager before the list is
		// cleared below.
		if (adverts != null && !adverts.isEmpty() && adverts.get(currentIndex) != null
				&& AdvertManager.getInstance() != null) {
			AdvertManager.getInstance().setImageAdvertShown(
					adverts.get(currentIndex).getBlockId(),
					adverts.get(currentIndex).getAdId());
		}

		if (handler != null) {
			if (handler.hasMessages(1)) {
				handler.removeMessages(1);
			}

			if (handler.hasMessages(2)) {
				handler.removeMessages(2);
			}

			// Once handler is null, the rotator stops posting and the load callback skips its
			// message step.
			handler = null;
		}

		if (rotator != null) {
			// stop only sets a flag; the thread ends after its current 5 s sleep.
			rotator.stop();
			rotator = null;
		}

		if (adverts != null) {
			// This clears the same list that was passed to start, since the list was stored
			// without a copy.
			adverts.clear();
			adverts = null;
		}

		currentIndex = 0;
	}
	
	/**
	 * 图片广告轮换线程
	 */
	public class ImageRotator implements Runnable {
		/**
		 * volatile, so the loop sees a stop() call made from another thread.
		 */
		private volatile boolean stopped = false;

		public void stop() {
			stopped = true;
		}

		@Override
		public void run() {
			while (!stopped) {

				// Posts before sleeping, so the first advert appears at once and each later one
				// follows 5 s after the previous one.
				if (handler != null && paused == false) {
					Message message = handler.obtainMessage(1);
					handler.sendMessage(message);
				}

				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (toggle) {
					toggle = false;
				} else {
					toggle = true;
				}

				// Advances only while not paused, wrapping at the end; with 3 adverts the index
				// goes 0, 1, 2, 0.
				if (!paused) {
					List<ImageAdvert> list = adverts; // release() may clear the field meanwhile
					if (list != null && currentIndex < list.size() - 1) {
						currentIndex++;
					} else {
						currentIndex = 0;
					}
				}
			}
		}
	}
	
	/**
	 * 消息处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showCurrentAd();
				break;
			case 2:
				// Clears the placeholder image so that the background set in onLoadingStarted
				// shows behind the caption.
				imageView.setImageBitmap(null);
				// Empty content shows the loading text, other content shows itself, and null
				// content leaves the caption blank.
				if (adverts != null
						&& adverts.get(currentIndex).getContent() != null) {
					if (adverts.get(currentIndex).getContent().equals("")) {
						captionView.setText("加载中...");
					} else {
						captionView.setText(adverts.get(currentIndex)
								.getContent());
					}
				} else if (adverts != null) {
					captionView.setText(adverts.get(currentIndex).getContent());
				}
				break;
			case 3:
				captionView.setText("");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Reports blockPosition and the current advert's URL, with the constants 4 and 1 passed on
		// as they are.
		if (listener != null) {
			listener.onAdvertResult(4,
					blockPosition, adverts.get(currentIndex).getAdUrl(),
					1);
		}
	}

}
