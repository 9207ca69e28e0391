/*
 * Shows text adverts as two rows of tappable buttons, each with an optional icon, and pages
 * through the list. start() takes the first advert flagged show == 1 as the starting point and
 * launches a TextRotator thread that posts message 1 every 5 s. On the view's thread, the handler
 * then runs layoutAds. layoutAds fills the first row from startIndex until the next button would
 * not fit, then fills the second row from that point. It leaves startIndex on the first advert
 * that did not fit, so the next pass continues from there. release() reports the advert at
 * startIndex as shown, stops the thread and clears the list.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class AdvertisementTextView extends LinearLayout implements
		View.OnClickListener {

	private LinearLayout firstRow = null;
	private LinearLayout secondRow = null;
	private List<TextAdvert> adverts = null;
	private int currentIndex = 0;
	private boolean paused = false;
	private boolean firstInRow = true; // 标识当前按钮是否为该行的第一个按钮
	private int startIndex = 0; // 用来指示从哪个位置开始绘制按钮，决定于上一条的显示情况
	private int usedWidth = 0; // 用来存储宽度，判断超出行宽
	/**
	 * Copied from startIndex at the start of each pass; the first row stops when it comes back
	 * round to it and the second row stops when it reaches it, so a pass does not run past its
	 * starting advert.
	 */
	private int stopIndex = -1; // 用来标识终止条件
	/**
	 * Becomes false once the first row has placed a button, and is reset to true after each pass,
	 * so the stop check cannot fire on the row's own starting advert.
	 */
	private boolean firstPass = true; // 用来标识是否是第一次执行布局操作
	/**
	 * Set when a row runs past the last advert and restarts at 0; reset after each row.
	 */
	private boolean wrapped = false; // 用来标识是否是翻转掠过第一项
	private Context context = null;
	private AdvertCallback listener = null;
	private TextRotator rotator = null;
	/**
	 * Pixel sizes set by the one-argument constructor; maxWidth is recomputed at the start of
	 * every layoutAds, so it follows the current screen width.
	 */
	private int maxWidth = -1;
	private int rowHeight = -1;
	private int margin = -1;
	private int buttonHeight = -1;
	/**
	 * Used with setTextSize(float), so the value 14 is in scaled pixels (sp).
	 */
	private float textSize = -1;
	private int buttonGap = -1;
	private int imageWidth = -1;
	private int imageHeight = -1;
	private int imageGap = -1;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private int blockPosition = -1; // 广告位的下标

	/**
	 * Only this constructor sets the sizes, rows and display options that layoutAds depends on.
	 */
	public AdvertisementTextView(Context context) {
		super(context);
		this.context = context;

		// Screen width less dipToPx(6), the same amount each row uses as its left margin.
		maxWidth = DisplayUtils.getScreenWidth(this.context)
				- DisplayUtils.dipToPx(context, 6.0f);
		rowHeight = DisplayUtils.dipToPx(context, 25.0f);
		margin = DisplayUtils.dipToPx(context, 6.0f);
		buttonHeight = DisplayUtils.dipToPx(context, 20.0f);
		textSize = 14.0f;
		buttonGap = margin;

		imageWidth = DisplayUtils.dipToPx(context, 35.0f);
		imageHeight = DisplayUtils.dipToPx(context, 17.0f);
		imageGap = DisplayUtils.dipToPx(context, 4.0f);

		// The view is exactly two rowHeight rows tall.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				rowHeight * 2);

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(layoutParams);
		setBackgroundColor(Color.TRANSPARENT);

		firstRow = new LinearLayout(context);
		LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		firstRow.setGravity(Gravity.CENTER_VERTICAL);
		firstRowParams.leftMargin = margin;
		firstRow.setLayoutParams(firstRowParams);
		addView(firstRow);

		secondRow = new LinearLayout(context);
		LinearLayout.LayoutParams secondRowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		secondRow.setGravity(Gravity.CENTER_VERTICAL);
		secondRowParams.leftMargin = margin;
		
		secondRow.setLayoutParams(secondRowParams);
		addView(secondRow);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.build();
		ImageLoader.getInstance().init(config);

		// adtexticon_default is shown while an icon loads, for an empty URL and on failure.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.adtexticon_default)
				.showImageForEmptyUri(R.drawable.adtexticon_default).showImageOnFail(R.drawable.adtexticon_default)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	public AdvertisementTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 将广告添加进来，依据是否是第一次执行以及标识进行显示。
	 */
	public void layoutAds() {
		// Runs on the handler's thread for each message 1, and needs adverts to have been set by
		// start.
		maxWidth = DisplayUtils.getScreenWidth(context)
				- DisplayUtils.dipToPx(context, 6.0f);
		
		// 首先进行第一行布局
		firstRow.removeAllViews();
		// Row 1 begins at startIndex and records that index in stopIndex as the place to stop if
		// the row goes all the way round.
		stopIndex = startIndex;
		firstInRow = true;
		for (int i = startIndex; i < adverts.size(); i++) {
			// 根据条件终止
			if (firstPass == false && stopIndex == i) {
				// every advert is placed: the next row starts where this one did
				startIndex = i;
				break;
			}

			TextAdvert advert = null;
			// The row continues only while adverts.get succeeds and returns non-null; either
			// failure ends it.
			try {
				advert = adverts.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 如果广告为空，则直接终止处理
			if (advert == null) {
				break;
			}

			// 添加图标
			ImageView imageView = null;
			// An icon is added only for a non-empty URL, and its width plus gap count toward
			// usedWidth before the button is checked.
			if (advert.getIconUrl() != null
					&& !advert.getIconUrl().equals("")) {
				imageView = new ImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						imageWidth, imageHeight);
				layoutParams.rightMargin = imageGap;
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				imageView.setLayoutParams(layoutParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				imageLoader.displayImage(advert.getIconUrl(),
						imageView, displayOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String uri, View view) {
							}

							@Override
							public void onLoadingCancelled(String uri, View view) {

							}

							@Override
							public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
							}

							@Override
							public void onLoadingFailed(String uri, View view,
									FailReason failReason) {

							}
						});

				usedWidth = usedWidth + imageWidth + imageGap;
			}

			Button button = new Button(context);
			button.setText(advert.getContent());
			try {
				// Null, empty or unparsable colours fall back to #666666, because Color.parseColor
				// throws IllegalArgumentException on a bad string.
				if (advert.getColor() == null
						|| advert.getColor().equals("")) {
					button.setTextColor(Color.parseColor("#666666"));
				} else {
					button.setTextColor(Color.parseColor(advert.getColor()));
				}
			} catch (Exception e) {
				button.setTextColor(Color.parseColor("#666666"));
			}
			button.setBackgroundResource(R.drawable.advitembackground);
			button.setTextSize(textSize);
			// The id is the advert's index, which onClick uses to find the advert again.
			button.setId(i);

			button.setOnClickListener(this);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
			layoutParams.rightMargin = buttonGap;
			layoutParams.gravity = Gravity.CENTER;
			button.setGravity(Gravity.CENTER_VERTICAL);
			button.setLayoutParams(layoutParams);

			// 检测是否会超出边界
			button.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// Measured without constraints, so usedWidth grows by the button's natural width plus
			// its right margin.
			usedWidth = button.getMeasuredWidth() + buttonGap + usedWidth;

			// The first button in a row is placed on one line, ellipsized, with no width check, so
			// a row that reaches any advert shows at least one. A later button must keep usedWidth
			// below maxWidth: with maxWidth 1000 and buttons 400 wide including the gap, the
			// totals 400, 800 and 1200 place two buttons and stop at the third.
			if (firstInRow) {
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				// Each branch below leaves startIndex equal to i, the advert that did not fit, so
				// the next row begins with it.
				if (usedWidth >= maxWidth) {
					if (startIndex < adverts.size() - 1) {
						// 已翻转回第一项时不再前移起始位置
						if (wrapped == true && startIndex == 0 && i == 0) {
							// Just after a wrap, startIndex is already 0, which equals i; adding 1
							// here would skip advert 0.
							break;
						}
						startIndex += 1;
						break;
					} else {
						startIndex = 0;
						break;
					}
				}
			}

			if (imageView != null) {
				firstRow.addView(imageView);
			}
			firstRow.addView(button, layoutParams);

			// 之后的按钮需要检查是否超出行宽
			firstInRow = false;

			// 到达最后一条广告时，从第一条继续布局
			if (i == adverts.size() - 1) {
				// i becomes -1, so the loop's i++ restarts it at 0.
				wrapped = true;
				i = -1;
			}

			// startIndex follows the last advert placed, or 0 after a wrap, so the overflow branch
			// can step it forward by one.
			if (i == -1) {
				startIndex = 0;
			} else {
				startIndex = i;
			}

			firstPass = false;
		}

		// Row 2 tracks wrapping on its own, and widths are counted per row, so usedWidth starts
		// again from 0.
		wrapped = false;

		usedWidth = 0;
		// 开始第二行布局
		secondRow.removeAllViews();
		firstInRow = true;
		// Row 2 continues from where row 1 stopped and ends on reaching stopIndex; if row 1
		// already held every advert, startIndex equals stopIndex here and row 2 stays empty.
		for (int i = startIndex; i < adverts.size(); i++) {
			if (stopIndex == i) {
				break;
			}

			TextAdvert advert = null;
			try {
				advert = adverts.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 如果广告为空，则直接终止处理
			if (advert == null) {
				break;
			}

			// 添加图标
			ImageView imageView = null;
			if (advert.getIconUrl() != null
					&& !advert.getIconUrl().equals("")) {
				imageView = new ImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						imageWidth, imageHeight);
				layoutParams.rightMargin = imageGap;
				imageView.setLayoutParams(layoutParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				imageLoader.displayImage(advert.getIconUrl(),
						imageView, displayOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String uri, View view) {
							}

							@Override
							public void onLoadingCancelled(String uri, View view) {

							}

							@Override
							public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
							}

							@Override
							public void onLoadingFailed(String uri, View view,
									FailReason failReason) {

							}
						});

				usedWidth = usedWidth + imageWidth + imageGap;
			}

			Button button = new Button(context);
			button.setText(advert.getContent());
			try {
				if (advert.getColor() == null
						|| advert.getColor().equals("")) {
					button.setTextColor(Color.parseColor("#666666"));
				} else {
					button.setTextColor(Color.parseColor(advert.getColor()));
				}
			} catch (Exception e) {
				button.setTextColor(Color.parseColor("#666666"));
			}
			button.setBackgroundResource(R.drawable.advitembackground);
			button.setTextSize(textSize);
			button.setId(i);
			button.setOnClickListener(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
			layoutParams.rightMargin = buttonGap;
			button.setLayoutParams(layoutParams);

			// 测量按钮宽度
			button.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			usedWidth = button.getMeasuredWidth() + buttonGap + usedWidth;

			if (firstInRow) {
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				if (usedWidth >= maxWidth) {
					if (startIndex < adverts.size() - 1) {
						// 已翻转回第一项时不再前移起始位置
						if (wrapped == true && startIndex == 0 && i == 0) {
							break;
						}
						startIndex += 1;
						break;
					} else {
						startIndex = 0;
						break;
					}
				}
			}

			if (imageView != null) {
				secondRow.addView(imageView);
			}
			secondRow.addView(button, layoutParams);

			// 之后的按钮需要检查是否超出行宽
			firstInRow = false;

			// 到达最后一条广告时，从第一条继续布局
			if (i == adverts.size() - 1) {
				wrapped = true;
				i = -1;
			}

			if (i == -1) {
				startIndex = 0;
			} else {
				startIndex = i;
			}
		}

		// startIndex now marks where row 2 stopped. With five iconless adverts and room for two
		// per row, a pass from 0 shows 0,1 and 2,3 and leaves 4; the next pass shows 4,0 and 1,2
		// and leaves 3.
		usedWidth = 0;
		firstPass = true;
		wrapped = false;
	}
	
	/**
	 * 开始切换文字广告
	 */
	public void start(List<TextAdvert> adverts, AdvertCallback listener,
			int position, int blockPosition) {
		// The caller's list is stored without copying, and release later clears that same list.
		this.adverts = adverts;
		this.listener = listener;
		this.blockPosition = blockPosition;

		int index = 0;
		// If no advert has show == 1, startIndex keeps its earlier value, which is 0 on a new
		// view.
		for (TextAdvert advert : this.adverts) {
			if (advert.getShow() == 1) {
				startIndex = index;
				break;
			}
			index += 1;
		}

		rotator = new TextRotator();
		// Each start call launches one rotator thread, which release stops.
		new Thread(rotator, "AdvertisementTextView").start();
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
		// Reports the advert at startIndex, where the next layout would begin, as shown.
		if (adverts != null && !adverts.isEmpty() && adverts.get(startIndex) != null
				&& AdvertManager.getInstance() != null) {
			AdvertManager.getInstance().setTextAdvertShown(
					adverts.get(startIndex).getBlockId(),
					adverts.get(startIndex).getAdId());
		}

		// Pending layout messages are dropped, and with handler null the rotator posts no more.
		if (handler != null) {
			if (handler.hasMessages(1)) {
				handler.removeMessages(1);
			}
			handler = null;
		}

		if (rotator != null) {
			// stop only sets the flag; the thread ends after its current 5 s sleep.
			rotator.stop();
			rotator = null;
		}

		if (adverts != null) {
			// This also empties the caller's list, since start kept the same reference.
			adverts.clear();
			adverts = null;
		}
	}

	public class TextRotator implements Runnable {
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

				// Posts before sleeping, so the first layout runs at once and later ones every 5
				// s; while paused, nothing is posted and nothing advances.
				if (handler != null && paused == false) {
					Message message = handler.obtainMessage(1);
					handler.sendMessage(message);
				}

				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (paused == false) {
					List<TextAdvert> list = adverts; // release() may clear the field meanwhile
					if (list != null && currentIndex < list.size() - 1) {
						currentIndex++;
					} else {
						currentIndex = 0;
					}
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				layoutAds();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// v.getId() is the index set by setId in layoutAds; the constants 4 and 1 are passed on as
		// they are.
		listener.onAdvertResult(
				4,
				blockPosition, adverts.get(v.getId()).getAdUrl(),
				1);
	}
}
