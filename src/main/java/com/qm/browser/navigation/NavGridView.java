/*
 * Shows a four-column grid of navigation icons with a transparent selector, using a single
 * BaseAdapter that inflates navgriditem cells. Each cell binds an ItemHolder from the current
 * NavigationItemList to a GridIcon and a label. At bind time, each icon is given the grid click
 * listener and, if one is set, passed to the ItemBinder. onMeasure lets the grid take the height
 * of all its rows.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shiguang.browser.R;

public class NavGridView extends GridView {
	
	private BaseAdapter adapter;
	private NavigationItemList data;
	private LayoutInflater inflater;
	private OnClickListener clickListener;
	private ItemBinder itemBinder;
	
	public NavGridView(Context context, AttributeSet attrs ,int defStyle) {
		super(context, attrs,defStyle);
		setup(context);
	}
	
	public NavGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public NavGridView(Context context){
		super(context);
		setup(context);
	}
	
	
	private void setup(Context context){
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setNumColumns(4);
		inflater = LayoutInflater.from(context);
		adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused as they are. The listener, binder and holder are
				// applied again on every call, so a reused cell shows the current position.
				RelativeLayout itemView = (RelativeLayout)convertView;
				if ( itemView == null ){
					itemView = (RelativeLayout)inflater.inflate(R.layout.navgriditem, parent,false);
				}
				GridIcon icon = (GridIcon)itemView.findViewById(R.id.navgridicon);
				// The listener is read at bind time, so a change made through
				// setOnGridClickListener reaches a cell only when that cell is next bound.
				icon.setOnClickListener(clickListener);
				NavigationItemList.ItemHolder holder = data.getItem(position);
				icon.setImageData(holder );
				if (itemBinder != null){
					itemBinder.bind(icon);
				}
				final TextView textView = (TextView)itemView.findViewById(R.id.navgridtext);
				textView.setText(holder.getName());
				return itemView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				// data must be set before the adapter is attached; setData assigns data first and
				// then attaches the adapter.
				return data.getCount();
			}
		};
	}
	
	public void applyAdapter(){
		setAdapter(adapter);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large bound makes the grid report the full height of its
		// rows. This lets it show every row without scrolling itself inside a scrolling parent.
		int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(Integer.MAX_VALUE>>2), MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
	
	public void setContextMenuRegister(ItemBinder binder){
		itemBinder = binder;
	}
	
	/**
	 * A hook applied to each icon as it is bound, set through setContextMenuRegister.
	 */
	public static interface ItemBinder{
		public void bind(View anchor);
	}
	
	public void setData(NavigationItemList data){
		this.data = data;
		// Setting the adapter again makes the grid rebuild every cell from the new data.
		setAdapter(adapter);
	}
	
	public void setOnGridClickListener(OnClickListener listener){
		clickListener = listener;
	}
}
