/*
 * Shows stored input records of type 3 as wrapping rows of buttons, and returns the tapped
 * record's URL to the host activity. layoutButtons clears three row containers, reads the records
 * through InputRecords.queryTypeThree into entries, and adds one button per entry. It moves to the
 * next row when a row fills, and stops after the third. Each button's id is its index in entries,
 * which is how onClick finds the URL. setActivity must be called before any button is tapped,
 * since onClick sets the result on mActivity and finishes it.
 */
package com.qm.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputListViewHead extends LinearLayout implements View.OnClickListener {
    private Context context;

    /**
     * Sum of the widths of the buttons placed in the current row; it is reset to 0 whenever a row
     * wraps and when the buttons are laid out again.
     */
    private int currentRowWidth = 0;

    // 当前所在行
    private int currentRow = 0;
    // 每条数据
    private List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
    /**
     * Activity that gets the URL result and is finished on a click. It stays null until
     * setActivity is called.
     */
    private Activity mActivity;

    public InputListViewHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 初始化 填充数据
     */
    public boolean layoutButtons() {
        // The three row containers must be children of this view. If any is missing, the
        // removeAllViews calls below throw.
        LinearLayout[] layouts = {(LinearLayout) findViewById(R.id.input_listhead_row1),
                (LinearLayout) findViewById(R.id.input_listhead_row2),
                (LinearLayout) findViewById(R.id.input_listhead_row3)};

        layouts[0].removeAllViews();
        layouts[1].removeAllViews();
        layouts[2].removeAllViews();
        // Resetting entries and the row counters lets a repeated call rebuild the rows from
        // scratch instead of appending to them. Button ids restart at 0 to match.
        entries.clear();
        currentRow = 0;
        currentRowWidth = 0;
        // 每行可占用最大宽度
        int maxWidth = DisplayUtils.getScreenWidth(context)
                - DisplayUtils.dipToPx(context, 30.0F);

        // 获取数据
        Cursor cursor = InputRecords.queryTypeThree(context.getContentResolver());
        // A null cursor makes moveToFirst throw a NullPointerException, which the catch takes. The
        // finally block then skips close, and the empty entries make the method return false.
        Map<String, Object> item = new HashMap<String, Object>();
        try {
            // 解析数据
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    item = new HashMap<String, Object>();
                    // The map keys copy the column names as spelled. onClick reads "url" back by
                    // the same key.
                    item.put("tittle", cursor.getString(cursor.getColumnIndex("tittle")));
                    item.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    entries.add(item);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns false when no records were read. The rows have already been emptied at that
        // point.
        if (entries == null || entries.size() == 0) {
            return false;
        }

        // 动态填充
        for (int i = 0; i < entries.size(); i++) {
            // 初始化组件Button
            Button button = new Button(context);
            button.setText(entries.get(i).get("tittle").toString());
            // 颜色
            button.setTextColor(0xff656565);
            // 字号
            button.setTextSize(14);
            // id
            button.setId(i);
            button.setOnClickListener(this);
            // 向button添加属性布局
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 8;
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.advitemcolor);
            // 计算button实际宽度
            button.measure(0, 0);
            // Only measured widths are summed; the 8-pixel right margin is not counted. Example
            // with maxWidth 1050 and 400-pixel buttons: 400 and then 800 stay on row 0. At 1200
            // the third button wraps: the sum resets, the row becomes 1, i is stepped back, and
            // the entry is added on row 1 with a sum of 400.
            currentRowWidth = button.getMeasuredWidth() + currentRowWidth;
            // 换行
            if (currentRowWidth >= maxWidth && layouts[currentRow].getChildCount() > 0) {
                // 恢复默认
                currentRowWidth = 0;
                // 换行
                currentRow += 1;
                // Retries the same entry on the new row. A single button wider than maxWidth is
                // placed alone on an empty row, since no row is wider.
                i--;
                // A fourth row would be needed, so the loop ends and every later entry is left
                // without a button.
                if (currentRow > 2) {
                    break;
                }
            } else {// 不换行
                layouts[currentRow].addView(button, params);
            }
            // 控制是否填充第二行，第三行
            if (currentRow == 0) {
                layouts[1].setVisibility(View.GONE);
                layouts[2].setVisibility(View.GONE);
            } else if (currentRow == 1) {
                layouts[1].setVisibility(View.VISIBLE);
                layouts[2].setVisibility(View.GONE);
            } else {
                layouts[1].setVisibility(View.VISIBLE);
                layouts[2].setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * 点击条目按钮，返回对应网址
     */
    @Override
    public void onClick(View v) {
        // Records a statistics event for the tapped URL before returning it. v.getId() is the
        // entries index set in layoutButtons.
        Statistics.getInstance().recordEvent(13, 1, entries.get(v.getId()).get("url").toString(), 1);
        // 添加数据
        Intent i = new Intent();
        i.putExtra("EXTRA_ID_NEW_TAB", false);
        i.putExtra("EXTRA_ID_URL", entries.get(v.getId()).get("url").toString());
        // 调转
        if (mActivity.getParent() != null) {
            mActivity.getParent().setResult(
                    Activity.RESULT_OK, i);
        } else {
            mActivity.setResult(
                    Activity.RESULT_OK, i);
        }
        // 关闭当前页面
        mActivity.finish();
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

}
