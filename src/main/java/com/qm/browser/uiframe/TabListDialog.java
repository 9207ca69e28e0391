/*
 * Shows the open tabs as one horizontal row of thumbnail cards in a PopupWindow at the bottom of a
 * parent view, under a menu bar with an add-tab button, a pages button and the tab count. Every
 * tab detail and action goes through TabListCallback, so setCallback must run before setTabIds or
 * show, since drawing cards, closing tabs and dismissal all call it. setTabIds sizes the grid at
 * 110 dp per tab and binds TabAdapter; closing a card removes it from the adapter and the popup
 * dismisses itself once the last tab is gone. Showing calls setTabListVisible(false) and dismissal
 * sets it back to true.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shiguang.browser.R;
import com.qm.browser.utils.DisplayUtils;

import java.util.ArrayList;

public class TabListDialog implements View.OnClickListener,AdapterView.OnItemClickListener{
    private PopupWindow popupWindow = null;
    private Context context   = null;
    private LinearLayout contentView   = null;
    private TabAdapter adapter = null;
    private GridView tabGrid = null;
    private ImageButton addTabButton = null;
    private ImageView pagesButton = null;
    private HorizontalScrollView tabScrollView = null;
    private TextView pageCountText = null;
    private RelativeLayout menuBar = null;
    private TabListCallback listener = null;
    private boolean scrollOnShow = false;
    /**
     * Reset to 7 on each show; after a close it becomes the closed card's position, so the cards
     * redrawn from there onward slide in.
     */
    private int selectedPosition = 7 ;  //items at or after this position slide in when drawn
    
    /**
     * Every id is one of the long tab ids passed to setTabIds.
     */
    public interface TabListCallback{
        boolean isActiveTab(long tabId);
        Bitmap getTabThumbnail(long tabId);
        String getTabTitle(long tabId);
        void switchToTab(long tabId);
        void closeTab(long tabId);
        void setTabListVisible(boolean visible);
        boolean canAddTab();
    }
    
    /**
     * getItemId returns the tab id itself, which onItemClick hands to switchToTab; getItem always
     * returns null.
     */
    public class TabAdapter extends BaseAdapter{
        private ArrayList<Long> tabIds = null;
        private Context context = null;
        
        public TabAdapter(Context context){
            this.context = context;
        }
        
        private  void adjustGridColumns(int positionId){
        	try {
	            // Counts the 110 dp cards that fit the scroll view, rounded; a 720 px view at 2 px
	            // per dp gives round(720 / 220) = 3.
	            int screenCol = Math.round(((float)tabScrollView.getWidth()) / DisplayUtils.dipToPx(context, 110));
	            // Only when the remaining tab count equals that fit does it scroll back to the
	            // start and resize the grid to count × 110 dp with that many columns; exceptions
	            // are just logged.
	            if(tabIds.size() == screenCol){
	            	tabScrollView.scrollTo(0, 0);
	            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabIds.size() * DisplayUtils.dipToPx(context, 110), LinearLayout.LayoutParams.WRAP_CONTENT);
		            tabGrid.setLayoutParams(lp);
		            tabGrid.setNumColumns(tabIds.size());
	            }
            } catch (Exception e) {
	            e.printStackTrace();
	            
            }            
        }
        
        private void removeTab(long tabId){
            
            // Detaching and reattaching the adapter makes the grid rebuild without the card;
            // remove(Long.valueOf) removes by value, not by index.
            tabGrid.setAdapter(null);
            tabIds.remove(Long.valueOf(tabId));
            tabGrid.setAdapter(this);
            pageCountText.setText("" + tabIds.size());
            if(tabIds.size() == 0)
                dismiss();
        }
        
        /**
         * With the list dropped, getView returns null and getItemId returns 0 until setTabIds runs
         * again.
         */
        public void clearTabs(){
            if(tabIds != null)
                tabIds = null;
        }
        
        /**
         * Reuses the existing list when there is one and copies the ids in the given order.
         */
        public void setTabIds(long[] tabIds){
            if(this.tabIds == null)
                this.tabIds = new ArrayList<Long>();
            this.tabIds.clear();
            for(int i = 0; i < tabIds.length; i++)
                this.tabIds.add(tabIds[i]);
        }
        @Override
        public int getCount() {
            return tabIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return tabIds != null ? tabIds.get(position) : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(tabIds == null)
                return null;
            
            View itemView = convertView;
            	
                if(itemView == null){
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    itemView = inflater.inflate(R.layout.tab_manager_item, null);
                }
                
                TextView tabItemText = (TextView)itemView.findViewById(R.id.tab_manager_item_text);
                ImageView tabCloseButton = (ImageView)itemView.findViewById(R.id.tab_manager_close);
                LinearLayout normalBg = (LinearLayout)itemView.findViewById(R.id.tab_manager_item_onpress_bg);
                LinearLayout tabItemContent = (LinearLayout)itemView.findViewById(R.id.tab_manager_item_content);
                long tab = tabIds.get(position);
                
                // The label is the 1-based position, a dot and the title, for example "2.News".
                tabItemText.setText((position + 1) + "." + listener.getTabTitle(tab));
                
                // The id travels as a string tag and is read back at click time.
                tabCloseButton.setTag(String.valueOf(tab));
                tabCloseButton.setOnClickListener(
                        new View.OnClickListener(){
                            public void onClick(View view){
                                long tabId = Long.parseLong((String)view.getTag());
                                // The callback closes the real tab first; only then is the card
                                // removed, the grid refit and selectedPosition moved so the cards
                                // that shift into this slot slide in.
                                listener.closeTab(tabId);
                                removeTab(tabId);
                                adjustGridColumns(position);
                                selectedPosition = position;
                            }
                        });
                
                // The active tab becomes the grid selection and gets the pressed background.
                if(listener.isActiveTab(tab))
                {
                    tabGrid.setSelection(position);
                    normalBg.setBackgroundResource(R.drawable.tab_manager_onpress_bg);
                }
                else
                {
                	normalBg.setBackgroundResource(R.drawable.tab_manager_normal_bg);
                }
                
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), listener.getTabThumbnail(tab) );
                if(drawable != null){
                    tabItemContent.setBackgroundDrawable(drawable);
                }else{
                    tabItemContent.setBackgroundColor(Color.WHITE);
                }
                // Cards at or after selectedPosition slide in from one card-width to the right
                // over 200 ms; with the default 7 that is only the eighth card onward.
                if(position >= selectedPosition){ //close tab have animation;
                	Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,  
    						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0); 
    				slideIn.setDuration(200);
    				itemView.setAnimation(slideIn);
				}
            
            return itemView;
        }
        
    }
    
    /**
     * Inflates the layout and wires every view once, with 110 dp columns, 5 dp gaps and a
     * transparent selector; the popup takes focus and touches, and its dismiss listener calls the
     * callback.
     */
    public TabListDialog(Context context)
    {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (LinearLayout)inflater.inflate(R.layout.tab_list_dialog, null);
        tabScrollView = (HorizontalScrollView) contentView.findViewById(R.id.tab_list_dialog_horizontal_scroll_view);
        tabGrid = (GridView)contentView.findViewById(R.id.tab_list_dialog_grid_view);
        tabGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        tabGrid.setBackgroundColor(Color.TRANSPARENT);
        tabGrid.setColumnWidth(DisplayUtils.dipToPx(context, 110));
        tabGrid.setHorizontalSpacing(DisplayUtils.dipToPx(context, 5));
        tabGrid.setOnItemClickListener(this);
        
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT 
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.update() ;
        
        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener(){
                    public void onDismiss(){
                        listener.setTabListVisible(true);
                    }
                });
        menuBar = (RelativeLayout)contentView.findViewById(R.id.tab_list_dialog_menu_bar);
        addTabButton = (ImageButton)contentView.findViewById(R.id.tab_list_dialog_add_tab_button);
        addTabButton.setOnClickListener(this);
        pagesButton = (ImageView)contentView.findViewById(R.id.tab_list_dialog_pages_button);
        pagesButton.setOnClickListener(this);
        pageCountText = (TextView)contentView.findViewById(R.id.tab_list_dialog_page_number);
        
        adapter = new TabAdapter(this.context);
        
    }
    
    /**
     * Clears the adapter's ids after hiding, so setTabIds must run again before the next show.
     */
    public void dismiss()
    {
        if(popupWindow.isShowing())
            popupWindow.dismiss();
        adapter.clearTabs();
    }
    
    /**
     * Mode 0 uses the default toolbar resources and any other value uses the skin variants.
     */
    public void applyTheme(int themeMode){
        if(themeMode == 0)
        {
            menuBar.setBackgroundResource(R.color.tool_bar_bottom_color);
            addTabButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable));
            pagesButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg));
            pageCountText.setTextColor(context.getResources().getColor(R.color.toolbar_window_font_style_colors));
        }
        else
        {
            menuBar.setBackgroundResource(R.drawable.skin_tool_bg);
            addTabButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable_skin));
            pagesButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg_skin));
            pageCountText.setTextColor(context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
        }
    }
    
    public void show(View parentView, int offsetX, int offsetY){
        // Restores the default before showing so only later cards animate.
        selectedPosition = 7;
        if(!popupWindow.isShowing()){
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM, offsetX, offsetY);
            listener.setTabListVisible(false);
            // Set when add-tab was pressed and canAddTab allowed it, so this show scrolls to the
            // far right.
            if(scrollOnShow)
                scrollToRight(tabScrollView, tabGrid);
        }
    }
    /**
     * After 300 ms, giving the layout time to measure, scrolls by the grid's measured width minus
     * the scroll view's width, floored at 0; a 1100 px grid in a 720 px view scrolls 380 px. The
     * flag is cleared at once, not after the delay.
     */
    public void scrollToRight( final View outView, final View inView) {
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				  if (outView == null || inView == null) {
	                    return;
	                }
	                int offset = inView.getMeasuredWidth() - outView.getWidth();
	                if (offset < 0) {
	                    offset = 0;
	                }
	                outView.scrollTo(offset, 0);
			}
		}, 300);
        scrollOnShow = false;
    }
    
    public void setCallback(TabListCallback listener){
        this.listener = listener;
    }
    
    public void setTabIds(long[] tabIds){
        // Four tabs make a 440 dp grid with four columns, one row.
        int tabCount = tabIds.length;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dipToPx(context, 110) * tabCount,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        tabGrid.setLayoutParams(lp);
        tabGrid.setNumColumns(tabCount);
        adapter.setTabIds(tabIds);
        tabGrid.setAdapter(adapter);
        pageCountText.setText("" + tabCount);
    }
    
    @Override
    public void onClick(View view){
        if(view == addTabButton)
        {
            // Add-tab only dismisses the popup here; canAddTab decides whether the next show
            // scrolls right.
            if(listener.canAddTab())
                scrollOnShow = true;
            dismiss();
        }
        else if(view == pagesButton)
            dismiss();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The id comes from getItemId, so it is the tab id, not the position.
        listener.switchToTab(id);
        dismiss();
    } 
}
