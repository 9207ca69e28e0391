/*
 * Replaces a navigation page with an animated child grid for a clicked item. setup snapshots the
 * page and the item's icon, flattens every image link of the NavigationInfo into its NavGridView,
 * and swaps this view into the container in place of the page. While animState is 1, dispatchDraw
 * routes into drawFrame: the opening phase runs once to compute slide distances, then a Scroller's
 * progress moves the snapshot's upper and lower parts apart around a notched gap in which the grid
 * shows. A touch release starts the hiding phase, which at its end puts the original page back.
 * All draw helpers share the anchor, offset, rectangle and clip-path fields.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChildGridPage extends LinearLayout {
	/**
	 * Margin kept from the container's edges in startOpenAnimation; it stays 0 here.
	 */
	private static int edgeMargin = 0;
	/**
	 * 1 sends drawing through drawFrame; setup sets it and this class never resets it.
	 */
	private int animState = 0;
	/**
	 * The Scroller moves x from 0 to this value, so getCurrX divided by it gives progress from 0
	 * to 1.
	 */
	private int scrollDistance = 100;
	List<NavigationLink> items = new ArrayList<NavigationLink>();
	ViewGroup parentView;
	ViewGroup pageView;
	private Bitmap snapshot;
	private Bitmap iconBitmap;
	NavGridView gridView;
	LinearLayout scrollContainer;
	/**
	 * 0 when idle; otherwise PHASE_OPENING before the first frame, PHASE_SHOWING while sliding
	 * open, PHASE_HIDING while sliding closed.
	 */
	private int phase;
	private static final int PHASE_SHOWING = 1;
	private static final int PHASE_HIDING = 2;
	private static final int PHASE_OPENING = 3;
	private Scroller scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
	/**
	 * A 50 ms base; setup adds 10 ms per link, so 12 links give 170 ms.
	 */
	private int animDuration = 300 - 250;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Paint paint = new Paint();
	private Path clipPath = new Path();
	/**
	 * True when the clicked item's centre lies below half the container height; the grid then
	 * opens above the item.
	 */
	private boolean openUpward;
	/**
	 * Final offsets from startOpenAnimation. Despite the names, both are vertical: X is how far
	 * the lower snapshot part moves down, and Y (zero or negative) is how far the upper part
	 * moves.
	 */
	private int slideDistanceX;
	private int slideDistanceY;
	private int iconX;
	private int iconY;
	/**
	 * Horizontal centre of the clicked item, and the row where the 8-pixel notch meets it: 8 below
	 * the item's top when opening upward, the item's bottom edge otherwise.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Current offsets, interpolated from the slide distances on each frame.
	 */
	private int slideOffsetX;
	private int slideOffsetY;
	
	public ChildGridPage(Context context) {
		super(context);
	}

	public ChildGridPage(Context context, AttributeSet attrs) {
		super(context, attrs);				
	}	

	public ChildGridPage(Context context, View clickedItem, ViewGroup container, 
			NavigationInfo info, OnClickListener listener) {
		super(context);
		this.parentView = container;
		setup(context, clickedItem, container, info, listener);
	}

	private void setup(Context context, View clickedItem, ViewGroup container, 
			NavigationInfo info, OnClickListener listener) {
		// The grid sits in this container; scrolling the container later places the grid at the
		// gap.
		this.scrollContainer = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.childgridpage, null);
		addView(scrollContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT));

		this.gridView = (NavGridView) scrollContainer.findViewById(R.id.childgridview);
		gridView.setOnGridClickListener(listener);

		// The page shown by the container is its first child; it is kept here so the closing
		// animation can restore it.
		pageView = (ViewGroup)container.getChildAt(0);

		// Bitmap.createBitmap throws for a zero width or height, so the page and the icon must
		// already be laid out.
		snapshot = Bitmap.createBitmap(pageView.getWidth(), pageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(snapshot);
		pageView.draw(canvas);
		// Dims the snapshot with a fixed colour at alpha 58 of 255; the clicked icon is redrawn
		// undimmed from iconBitmap.
		Paint tintPaint = new Paint();
		tintPaint.setColor(7367);
		tintPaint.setAlpha(58);//0x3a
		canvas.drawRect(pageView.getLeft(), pageView.getTop(), 
				pageView.getWidth(), pageView.getHeight(), 
				tintPaint);

		ImageView icon = (ImageView)clickedItem.findViewById(R.id.navgridicon);
		iconBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas iconCanvas = new Canvas(iconBitmap);
		icon.draw(iconCanvas);
		

		int[] rootlocation = new int[2];
		int[] iconlocation = new int[2];
		int[] clickedlocation = new int[2];
		pageView.getLocationOnScreen(rootlocation);
		icon.getLocationOnScreen(iconlocation);
		clickedItem.getLocationOnScreen(clickedlocation);

		// Screen positions become page coordinates by taking the difference from the page's screen
		// position. Example: page at screen y 100, icon at 340, top 0, scrollY 0 gives iconY 240.
		this.iconX = pageView.getLeft() + iconlocation[0] - rootlocation[0];
		this.iconY = pageView.getTop() + iconlocation[1] - rootlocation[1] + pageView.getScrollY();

		// Example: container height 800, item top 450 and height 100 relative to the page gives
		// centre 500 > 400, so the grid opens upward.
		if (pageView.getTop() + clickedlocation[1] - rootlocation[1] + clickedItem.getHeight() / 2 > container.getHeight() / 2) {
			this.openUpward = true;
		} else {
			this.openUpward = false;
		}

		this.anchorX = pageView.getLeft() + clickedlocation[0] - rootlocation[0] + clickedItem.getWidth() / 2;
		if (this.openUpward) {
			this.anchorY = pageView.getTop() + clickedlocation[1] - rootlocation[1] + 8 + pageView.getScrollY();
		} else {
			this.anchorY = pageView.getTop() + clickedlocation[1] - rootlocation[1] + clickedItem.getHeight() + pageView.getScrollY();
		}

		// Tables, then rows, then image links are walked in order into one flat list for the grid.
		ArrayList links = new ArrayList();
		Iterator tableIterator = info.getItems().iterator();
		while (tableIterator.hasNext()) {
			NavTable table = (NavTable)tableIterator.next();
			Iterator rowIterator = table.getRows().iterator();
			while (rowIterator.hasNext()) {
				NavTableRow row = (NavTableRow)rowIterator.next();
				Iterator linkIterator = row.getImageLinks().iterator();
				while (linkIterator.hasNext()) {
					links.add(linkIterator.next());
				}
			}
		}

		this.gridView.setData(new NavigationItemList(links));
		this.animDuration += links.size() * 10;
		resetAnimation();

		// The first drawn frame sees PHASE_OPENING and computes the distances, once the grid has a
		// measured height.
		this.animState = 1;
		this.phase = PHASE_OPENING;

		// The page is detached here and reattached in drawFrame when hiding ends.
		this.parentView.removeAllViews();
		this.parentView.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT));		
	}


	// Draws the page snapshot split open around the child grid while it slides in or out
	private void drawFrame(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		canvas.save();

		// The opening phase draws nothing this frame; startOpenAnimation posts the invalidate that
		// starts sliding.
		switch (this.phase) {
		case PHASE_OPENING:
			startOpenAnimation();
			canvas.restore();
			return;

		case PHASE_SHOWING:
			if (this.scroller != null && this.scroller.computeScrollOffset()) {
				// Example: currX 50 gives progress 0.5, so a slideDistanceY of -300 gives
				// slideOffsetY -150.
				float progress = this.scroller.getCurrX() * 1.0f / this.scrollDistance;
				this.slideOffsetX = (int)(this.slideDistanceX * progress);
				this.slideOffsetY = (int)(this.slideDistanceY * progress);
				// Keeps the grid's edge next to the moving notch; a negative scrollY moves the
				// content down, and the ±8 matches the notch height.
				if (slideOffsetY != 0 && this.scrollContainer != null) {
					if (this.openUpward) {
						this.scrollContainer.scrollTo(0, -this.anchorY + 8 - slideOffsetY);
					} else {
						this.scrollContainer.scrollTo(0, -this.anchorY - 8 - slideOffsetY);
					}
				}
			} else {
				// The scroll has ended; animState stays 1, so later frames keep drawing the parts
				// at their final offsets.
				this.phase = 0;
			}
			postInvalidate();
			break;

		case PHASE_HIDING:
			if (this.scroller != null && this.scroller.computeScrollOffset()) {
				float progress = this.scroller.getCurrX() * 1.0f / this.scrollDistance;
				// Using 1 - progress runs the same scroll backwards, bringing both offsets back to
				// 0.
				this.slideOffsetX = (int)(this.slideDistanceX * (1 - progress));
				this.slideOffsetY = (int)(this.slideDistanceY * (1 - progress));
				if (slideOffsetY != 0 && this.scrollContainer != null) {
					if (this.openUpward) {
						this.scrollContainer.scrollTo(0, -this.anchorY + 8 - slideOffsetY);
					} else {
						this.scrollContainer.scrollTo(0, -this.anchorY - 8 - slideOffsetY);
					}
				}
			} else {
				// Once closed, the original page replaces this view in the container.
				resetAnimation();
				this.parentView.removeAllViews();
				this.parentView.addView(this.pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
						LinearLayout.LayoutParams.FILL_PARENT));
				this.phase = 0;
			}
			postInvalidate();
			break;

		}

		// The grid is drawn between the two snapshot parts and clipped to the gap, so only the gap
		// shows it.
		if (this.openUpward) {
			drawBottomHalf(canvas);
			drawChildrenClipped(canvas);
			drawTopHalf(canvas);
		} else {
			drawTopHalf(canvas);
			drawChildrenClipped(canvas);
			drawBottomHalf(canvas);
		}

		canvas.restore();
	}

	/**
	 * Draws the snapshot above the anchor, moved by slideOffsetY. When opening downward, this part
	 * also holds the notch strip and the clicked icon.
	 */
	private void drawTopHalf(Canvas canvas) {
		Canvas c = canvas;
		Bitmap snapshot = this.snapshot;
		Paint paint = this.paint;
		if ((snapshot == null) || (this.dstRect == null)
				|| (this.srcRect == null) || (this.clipPath == null)) {
			return;
		}
		if (!this.openUpward) {
			int width = getWidth();
			this.dstRect.left = 0;
			this.dstRect.right = width;
			this.dstRect.top = 0;
			this.dstRect.bottom = (this.anchorY + this.slideOffsetY);
			this.srcRect.left = 0;
			this.srcRect.right = width;
			// The source starts -slideOffsetY rows down, so rows pushed above the view are cut
			// off; e.g. an offset of -100 draws source rows 100 to anchorY into 0 to anchorY-100.
			this.srcRect.top = (-this.slideOffsetY);
			this.srcRect.bottom = this.anchorY;

			canvas.save();
			c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
			canvas.restore();
			int notchBase = this.anchorY + 8 + this.slideOffsetY;
			
			// The path covers everything above notchBase except a triangle whose apex is at the
			// anchor, so the 8-pixel strip is drawn with a notch cut out through which the grid
			// shows.
			this.clipPath.reset();

			this.clipPath.moveTo(0.0F, notchBase);
			int notchLeft = this.anchorX - 8;
			this.clipPath.lineTo(notchLeft, notchBase);
			this.clipPath.lineTo(this.anchorX, this.anchorY + this.slideOffsetY);
			int notchRight = this.anchorX + 8;
			this.clipPath.lineTo(notchRight, notchBase);
			this.clipPath.lineTo(width, notchBase);
			this.clipPath.lineTo(width, 0.0F);
			this.clipPath.lineTo(0.0F, 0.0F);
			this.clipPath.close();
			canvas.save();
			this.dstRect.left = 0;
			this.dstRect.right = width;
			this.dstRect.top = (this.anchorY + this.slideOffsetY);
			this.dstRect.bottom = notchBase;
			this.srcRect.left = 0;
			this.srcRect.right = width;
			this.srcRect.top = this.anchorY;
			this.srcRect.bottom = (notchBase - this.slideOffsetY);
			canvas.clipPath(this.clipPath);
			c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
			canvas.restore();
		}
		else {
			int width = getWidth();
			// When opening upward, this part ends 8 above the anchor, and the notch strip belongs
			// to the lower part.
			int bottom = this.anchorY - 8 + this.slideOffsetY;
			this.dstRect.left = 0;
			this.dstRect.right = width;
			this.dstRect.top = 0;
			this.dstRect.bottom = bottom;
			this.srcRect.left = 0;
			this.srcRect.right = width;
			this.srcRect.top = (-this.slideOffsetY);
			this.srcRect.bottom = (this.anchorY - 8);

			canvas.save();
			c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
			canvas.restore();
		}
		if ((openUpward) || (this.iconBitmap == null))
			return;
		canvas.save();
		// The icon moves with the part that holds the clicked item.
		c.drawBitmap(this.iconBitmap, this.iconX, this.iconY + this.slideOffsetY, null);
	    canvas.restore();
	}

	/**
	 * Clips the grid to the gap between the parts. Its height is slideOffsetX - slideOffsetY; for
	 * example, anchorY 400, offsets 200 and -100 give a gap from 308 to 608.
	 */
	private void drawChildrenClipped(Canvas canvas) {
		Canvas c = canvas;
	    int width = getWidth();
	    canvas.save();

	    if (!this.openUpward) {
	      this.clipPath.reset();

	      int notchBase = this.anchorY + 8 + this.slideOffsetY;
	      this.clipPath.moveTo(0.0F, notchBase);
	      int notchLeft = this.anchorX - 8;
	      this.clipPath.lineTo(notchLeft, notchBase);
	      this.clipPath.lineTo(this.anchorX, this.anchorY + this.slideOffsetY);
	      int notchRight = this.anchorX + 8;
	      this.clipPath.lineTo(notchRight, notchBase);
	      this.clipPath.lineTo(width, notchBase);
	      // gapBottom equals the top edge drawBottomHalf uses for the lower part, so the grid and
	      // the lower snapshot meet without overlap.
	      int gapBottom = notchBase + this.slideOffsetX - this.slideOffsetY;
	      this.clipPath.lineTo(width, gapBottom);
	      this.clipPath.lineTo(0.0F, gapBottom);
	      this.clipPath.close();
	      canvas.clipPath(this.clipPath);
	    } else {
	      this.clipPath.reset();

	      int gapTop = this.anchorY - 8 + this.slideOffsetY;
	      this.clipPath.moveTo(0.0F, gapTop);
	      this.clipPath.lineTo(width, gapTop);
	      // notchBase equals the notch row drawBottomHalf uses when opening upward, so the notch
	      // in the lower part lines up with the gap.
	      int notchBase = gapTop + this.slideOffsetX - this.slideOffsetY;
	      this.clipPath.lineTo(width, notchBase);
	      int notchLeft = this.anchorX - 8;
	      int notchRight = this.anchorX + 8;
	      this.clipPath.lineTo(notchRight, notchBase);
	      this.clipPath.lineTo(this.anchorX, this.anchorY + this.slideOffsetX);
	      this.clipPath.lineTo(notchLeft, notchBase);
	      this.clipPath.lineTo(0.0F, notchBase);
	      this.clipPath.close();
	      canvas.clipPath(this.clipPath);
	    }

	    // Calls the parent's dispatchDraw directly, because this class's override would route back
	    // into drawFrame.
	    super.dispatchDraw(c);
	    canvas.restore();
	}

	/**
	 * Draws the snapshot below the anchor, moved down by slideOffsetX. When opening upward, this
	 * part holds the notch strip and the icon.
	 */
	private void drawBottomHalf(Canvas canvas) {
		Canvas c = canvas;
	    Bitmap snapshot = this.snapshot;
	    Paint paint = this.paint;
	    if (snapshot == null)
	    	return;
	    if (!this.openUpward) {
	      int width = getWidth();
	      int height = getHeight();
	      int top = this.anchorY + 8 + this.slideOffsetX;
	      this.srcRect.left = 0;
	      this.srcRect.right = width;
	      this.srcRect.top = (this.anchorY + 8);
	      // Source rows near the bottom are dropped by the same amount the part moves down, so the
	      // source and destination heights match.
	      this.srcRect.bottom = (height - this.slideOffsetX);
	      this.dstRect.left = 0;
	      this.dstRect.right = width;
	      this.dstRect.top = top;
	      this.dstRect.bottom = height;

	      canvas.save();
	      c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
	      canvas.restore();
	    } else {
	      int width = getWidth();
	      int height = getHeight();
	      int notchBase = this.anchorY - 8 + this.slideOffsetX;
	      // The strip from anchorY-8 to anchorY is drawn with a downward-pointing triangle
	      // removed, forming the notch over the clicked item.
	      this.clipPath.reset();

	      this.clipPath.moveTo(0.0F, notchBase);
	      int notchLeft = this.anchorX - 8;
	      this.clipPath.lineTo(notchLeft, notchBase);
	      this.clipPath.lineTo(this.anchorX, this.anchorY + this.slideOffsetX);
	      int notchRight = this.anchorX + 8;
	      this.clipPath.lineTo(notchRight, notchBase);
	      this.clipPath.lineTo(width, notchBase);
	      this.clipPath.lineTo(width, this.anchorY + this.slideOffsetX);
	      this.clipPath.lineTo(0.0F, this.anchorY + this.slideOffsetX);
	      this.clipPath.close();
	      canvas.save();
	      canvas.clipPath(this.clipPath);

	      this.srcRect.left = 0;
	      this.srcRect.right = width;
	      this.srcRect.top = (this.anchorY - 8);
	      this.srcRect.bottom = this.anchorY;
	      this.dstRect.left = 0;
	      this.dstRect.right = width;
	      this.dstRect.top = notchBase;
	      this.dstRect.bottom = (this.anchorY + this.slideOffsetX);
	      c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
	      canvas.restore();

	      this.srcRect.left = 0;
	      this.srcRect.right = width;
	      this.srcRect.top = this.anchorY;
	      this.srcRect.bottom = (height - this.slideOffsetX);
	      this.dstRect.left = 0;
	      this.dstRect.right = width;
	      this.dstRect.top = (this.anchorY + this.slideOffsetX);
	      this.dstRect.bottom = height;

	      canvas.save();
	      c.drawBitmap(snapshot, this.srcRect, this.dstRect, paint);
	      canvas.restore();
	    }

	    if ((!this.openUpward) || (this.iconBitmap == null)) {
	      return;
	    }
	    c.drawBitmap(this.iconBitmap, this.iconX, this.iconY + this.slideOffsetX, null);
	}

	/**
	 * Touches are ignored while any phase is running.
	 */
	private boolean isAnimating() {
		return this.phase != 0;
	}
	
	private void resetAnimation() {
		this.phase = 0;
		this.slideOffsetX = 0;
		this.slideOffsetY = 0;
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (isOpening()) {
			drawFrame(canvas);
		} else
			super.dispatchDraw(canvas);
	}

	private boolean isOpening() {
		return this.animState == 1;
	}

	/**
	 * Computes the slide distances so that slideOffsetX - slideOffsetY reaches the grid height in
	 * every branch. With room, one part moves by the full grid height. Otherwise, in portrait, the
	 * part on the item's side moves to the edge margin and the other part covers the shortfall; in
	 * landscape, the anchor is pushed toward a 40-pixel border. Example, opening downward: height
	 * 800, anchor 500, grid 400, margin 0 gives spare -100, so X = 300 and Y = -100.
	 */
	private void startOpenAnimation() {
		int parentHeight = this.parentView.getHeight();
		int gridHeight = this.gridView.getHeight();
		int orientation = getResources().getConfiguration().orientation;
		boolean notLandscape = orientation != Configuration.ORIENTATION_LANDSCAPE;
		
		if (this.openUpward) {
			int spareHeight = this.anchorY - gridHeight - edgeMargin;
			if (spareHeight > 0) {
				this.slideDistanceY = (-gridHeight);
				this.slideDistanceX = 0;
			} else if (notLandscape) {
				this.slideDistanceY = (edgeMargin - this.anchorY);
				// Example, opening upward: anchor 300, grid 500 gives spare -200, so the upper
				// part rises by 300 and the lower part drops by 200.
				this.slideDistanceX = (-spareHeight);
			} else {
				if (this.anchorY < parentHeight - 40) {
					this.slideDistanceY = (-gridHeight + parentHeight - 40 - this.anchorY);
					this.slideDistanceX = (parentHeight - 40 - this.anchorY);
				} else {
					this.slideDistanceY = (-gridHeight);
					this.slideDistanceX = 0;
				}
			}
		} else {
			int spareHeight = parentHeight - edgeMargin - (this.anchorY + gridHeight);
			if (spareHeight > 0) {
				this.slideDistanceX = gridHeight;
				this.slideDistanceY = 0;
			} else if (notLandscape) {
				this.slideDistanceX = (parentHeight - edgeMargin - this.anchorY);
				this.slideDistanceY = spareHeight;
			} else {
				if (this.anchorY > 40) {
					this.slideDistanceX = (gridHeight - (this.anchorY - 40));
					this.slideDistanceY = (-(this.anchorY - 40));
				} else {
					this.slideDistanceX = gridHeight;
					this.slideDistanceY = 0;
				}
			}
		}

		if (!this.openUpward) {
			// Places the grid's top at the gap's starting edge before anything moves.
			this.scrollContainer.scrollTo(0, -this.anchorY - 8);
		} else {
			this.scrollContainer.scrollTo(0, -this.anchorY + 8);
		}

		// Cancels any running scroll so the new one starts at x = 0.
		this.scroller.abortAnimation();
		this.scroller.startScroll(0, 0, this.scrollDistance, 0, this.animDuration);
		this.phase = PHASE_SHOWING;
		postInvalidate();
	}
	
	
	/**
	 * Reuses the opening scroll; drawFrame runs it backwards in the hiding phase.
	 */
	public void startCloseAnimation() {
		this.scroller.abortAnimation();
		this.scroller.startScroll(0, 0, this.scrollDistance, 0, this.animDuration);
		this.phase = PHASE_HIDING;
		postInvalidate();
	}
	  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isAnimating()) 
			return false;
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			startCloseAnimation();
			break;
		}
			
		// Returning true keeps the gesture's later events coming to this view, so the release that
		// closes the grid arrives.
		return true;
	}	

}
