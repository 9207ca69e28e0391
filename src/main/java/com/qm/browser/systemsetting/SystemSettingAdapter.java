/*
 * Supplies the rows of a grouped settings list. getCount adds up five per-category row counts, and
 * getView turns a flat list position into a category and a row offset by subtracting the sizes of
 * the earlier categories. Each per-setting bind method reads the current value from AppConfig and
 * turns it into a localized summary or a checkbox image. It then hands icon, text and images to
 * bindItem, which draws row 0 of a category as a header and other rows as content with top, middle
 * or bottom backgrounds. Views are recycled through a ViewHolder stored as the view's tag.
 */
package com.qm.browser.systemsetting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.shiguang.browser.R;

public class SystemSettingAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;
    private Context context;
    /**
     * Row count of each category, counting its header row. getCount and getView read indexes 0 to
     * 4, so the array needs at least five entries. The reference is kept, so later changes to the
     * array affect the next getCount and getView.
     */
    private int[] categoryCounts;
    /**
     * Colour resource that header rows receive as both icon and trailing image; bindItem ignores
     * them for row 0.
     */
    private int defaultBackground;
    /**
     * Scratch value shared by the bind methods; each one assigns it before passing it to bindItem,
     * so nothing carries over between rows.
     */
    private String summary = null;
    // The image setting item is only listed on API 11 and later
    private boolean honeycombOrLater = false;
    
    /**
     * The context is later used for string resources and the package manager, so it must stay
     * valid while the adapter is in use.
     */
    public SystemSettingAdapter(Context context, int[] categoryCounts) {
        defaultBackground = R.color.home_page_backgroup_null;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.categoryCounts = categoryCounts;
        // The flag picks which switch getView uses for category 0. The API 11+ switch has cases 0
        // to 4 (header plus four items) and the other has 0 to 3, so categoryCounts[0] should be 5
        // or 4 to match; higher positions are returned without being rebound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            honeycombOrLater = false;
        } else {
            honeycombOrLater = true;
        }
    }    
    
    /**
     * category is the category index and row the row offset inside it; callers always pass row = 0.
     * Categories 0 to 3 get a localized title. Any other index, such as the final category 4,
     * keeps the empty string, so its header row shows no text.
     */
    private void bindCategoryHeader(ViewHolder viewHolder, int category, int row) {
        String title = "";
        switch (category) {
        case 0: 
            title = context.getResources().getString(R.string.PreferencesActivity_BrowserSettingsCategoryTitle);
            break;
        case 1: 
            title = context.getResources().getString(R.string.PreferencesActivity_PrivacySettingsCategoryTitle);
            break;
        case 2: 
            title = context.getResources().getString(R.string.PreferencesActivity_AdvancedSettingsCategoryTitle);
            break;
        case 3: 
            title = context.getResources().getString(R.string.PreferencesActivity_AboutCategoryTitle);
            break;
        }
        // The title also goes in as the name and is ignored, because bindItem only reads the
        // header fields when row is 0.
        bindItem(viewHolder, category, row, defaultBackground, 
                        title, false, "", defaultBackground);
    }
    
    /**
     * Binds one row into a recycled view. Both layouts are set to visible or gone every time, so a
     * reused view never keeps the wrong mode. showNew shows the "new" badge and trailingImage is
     * the image at the end of the row.
     */
    private void bindItem(ViewHolder viewHolder, int category, int row, int icon, 
                                            String text, boolean showNew, String summaryText, int trailingImage) {
        // Header mode shows only the title layout; icon, badge, summary and divider are left as
        // they were, since their layout is hidden.
        if (row == 0) {
            viewHolder.contentLayout.setVisibility(View.GONE);
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(text);
        } else {
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.titleLayout.setVisibility(View.GONE);
            viewHolder.iconView.setBackgroundResource(icon);
            viewHolder.nameText.setText(text);
            if (showNew) {
                viewHolder.newBadgeView.setBackgroundResource(R.drawable.dialog_function_new);
            } else {
                viewHolder.newBadgeView.setBackgroundResource(R.color.home_page_backgroup_null);
            }
            viewHolder.chooseText.setText(summaryText);
            viewHolder.arrowView.setBackgroundResource(trailingImage);
            
            // Row 1 is checked first, so it always gets the top background, even when it is also
            // the last row. Example: with categoryCounts[1] = 5, row 1 is top, rows 2 and 3 are
            // middle, and row 4 is bottom. Only the bottom row clears its divider, so no line
            // shows under the last item of a group.
            if (row == 1) {
                viewHolder.contentLayout.setBackgroundResource(R.drawable.system_setting_item_bg_top);
                viewHolder.dividerView.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
            } else if ( row == categoryCounts[category] -1 ) {
                viewHolder.contentLayout.setBackgroundResource(R.drawable.system_setting_item_bg_bottom);
                viewHolder.dividerView.setBackgroundResource(R.color.home_page_backgroup_null);
            } else {
                viewHolder.contentLayout.setBackgroundResource(R.drawable.system_setting_item_bg_mid);
                viewHolder.dividerView.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
            }
        }
    }
    
    // Checks whether this app is the default handler for web links
    private boolean isDefaultBrowser() {
        // Asks the system which activity would open a plain http view intent. Only if that
        // activity's package equals this app's package is the result true. When several browsers
        // are installed and none is the default, the resolved activity is normally the system
        // chooser, so the result is false.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com"));
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String pkgName = info.activityInfo.packageName;
        if (pkgName == null || pkgName.equals("")) {
            return false;
        }
        if (pkgName.equals(context.getPackageName())) {  
            return true;
        } else {
            return false;
        }
    }
    
    private void bindZoomItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomPreferenceTitle);
        // The stored zoom is a name string, and MEDIUM's name is the fallback when nothing is
        // stored. Only the exact names "CLOSE" and "FAR" have their own branches. Any other value,
        // including the MEDIUM fallback, takes the last branch.
        summary = AppConfig.getDefaultZoom(WebSettings.ZoomDensity.MEDIUM.toString());
        if (summary.equals("CLOSE")) {
            summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);
        } else if (summary.equals("FAR")) {
            summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomFar);
        } else {
            summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);            
        }
        bindItem(viewHolder, category, row, R.drawable.setting_item_text_size, title, false, summary, R.drawable.setting_item_more);
    }
    
    private void bindImageItem(ViewHolder viewHolder, int category, int row) {
        // The "new" badge shows while the stored flag is 0, and 0 is also the fallback. So the
        // badge stays until some other code stores a different value.
        boolean showNew = AppConfig.getSystemImageNewFunction(0) == 0;
        String title = context.getResources().getString(R.string.PreferencesActivity_ImageSettingPreferenceTitle);
        // Quality is stored as a string: "30" maps to low and "60" to normal. Any other value,
        // including the fallback "100", maps to high.
        summary = AppConfig.getImageQuality("100");
        if (summary.equals("30")) {
            summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingLow);
        } else if (summary.equals("60")) {
            summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingNorm);
        } else {
            summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingHigh);
        }
        bindItem(viewHolder, category, row, R.drawable.setting_item_image_setting, title, showNew, summary, R.drawable.setting_item_more);
    }
    
    /**
     * Plain action row: no summary, and the trailing image is the omit drawable rather than a
     * checkbox or the more arrow.
     */
    private void bindBrightnessItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_AdjustBrightnessPreferenceTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_brightness_set, title, false, "", R.drawable.setting_item_omit);
    }
    
    private void bindDefaultBrowserItem(ViewHolder viewHolder, int category, int row) {
        // Asks the system again on every bind and stores the answer before reading it back. The
        // checkbox then follows the real default-browser state even if the user changed it outside
        // the app.
        AppConfig.setBrowserSetAsDefault(isDefaultBrowser());
        String title = context.getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserPreference);
        bindItem(viewHolder, category, row, R.drawable.setting_item_browser_default, title, false, "", 
                        AppConfig.getBrowserSetAsDefault(false) ? R.drawable.setting_item_checkbox_open : R.drawable.setting_item_checkbox_close);
    }
    
    private void bindClearRecordsItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_PrivacyPreferenceTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_clear_records, title, false, "", R.drawable.setting_item_omit);
    }
    
    /**
     * The password row defaults to the "save" summary when no preference is stored.
     */
    private void bindPasswordItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_EnablePasswordsPreferenceTitle);
        if (AppConfig.isPasswordSave(true)) {
            summary = context.getResources().getString(R.string.PreferencesActivity_EnablePasswordsSave);
        } else {
            summary = context.getResources().getString(R.string.PreferencesActivity_EnablePasswordsNeverSave);
        }
        bindItem(viewHolder, category, row, R.drawable.setting_item_password_save, title, false, summary, R.drawable.setting_item_more);
    }
    
    /**
     * Checkbox row whose image reflects the stored clear-history-on-exit flag, unchecked when
     * nothing is stored.
     */
    private void bindClearHistoryExitItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_BrowserClearHisExitPreference);
        bindItem(viewHolder, category, row, R.drawable.setting_item_clearhis_exit, title, false, "", 
                        AppConfig.isExitClearHistory(false) ? R.drawable.setting_item_checkbox_open : R.drawable.setting_item_checkbox_close);
    }
    
    /**
     * Checkbox row for the exit prompt; unlike the clear-history row it shows as checked when
     * nothing is stored.
     */
    private void bindExitBrowserItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_BrowserExitPreference);
        bindItem(viewHolder, category, row, R.drawable.setting_item_exit_browser, title, false, "", 
                        AppConfig.isExitBrowserHint(true) ? R.drawable.setting_item_checkbox_open : R.drawable.setting_item_checkbox_close);
    }
    
    private void bindNetworkItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_NetworkSettingTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_network_setting, title, false, "", R.drawable.setting_item_omit);
    }
    
    /**
     * trailingImage starts at 0 but is set in both branches before use.
     */
    private void bindPluginItem(ViewHolder viewHolder, int category, int row) {
        int trailingImage = 0;
        String title = context.getResources().getString(R.string.PreferencesActivity_EnablePluginsTitle);
        // On API 7 and below, plugins are a simple on/off preference shown as a checkbox with no
        // summary. Later versions store a three-way PluginState name. "OFF" and "ON" get their own
        // text, and any other value, including the ON_DEMAND fallback, shows the on-demand text
        // with a more arrow.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            summary = "";
            trailingImage = AppConfig.isPluginsEnabled(true) ? R.drawable.setting_item_checkbox_open : R.drawable.setting_item_checkbox_close;
        } else {
            summary = AppConfig.getPluginState(WebSettings.PluginState.ON_DEMAND.toString());
            if (summary.equals("OFF")) {
                summary = context.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOff);
            } else if (summary.equals("ON")) {
                summary = context.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOn);
            } else {
                summary = context.getResources().getString(R.string.PreferencesActivity_PluginsOnDemand);
            }
            trailingImage = R.drawable.setting_item_more;
        }
        bindItem(viewHolder, category, row, R.drawable.setting_item_enable_plugins, title, false, summary, trailingImage);
    }
    
    /**
     * Checkbox row for loading pages in overview mode, checked when nothing is stored.
     */
    private void bindOverviewItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_WithOverviewPreferenceTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_load_overview, title, false, "", 
                        AppConfig.isLoadWithOverview(true) ? R.drawable.setting_item_checkbox_open : R.drawable.setting_item_checkbox_close);
    }
    
    /**
     * Action rows from here to the end of the bind methods share one pattern: a fixed title, no
     * summary and the omit image. They differ only in icon and string.
     */
    private void bindHomepageItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.HomepagePreferenceActivity_Prompt);
        bindItem(viewHolder, category, row, R.drawable.setting_item_homepage, title, false, "", R.drawable.setting_item_omit);
    }
    
    private void bindUserAgentItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.UserAgentPreferenceActivity_Prompt);
        bindItem(viewHolder, category, row, R.drawable.setting_item_user_agent, title, false, "", R.drawable.setting_item_omit);
    }
    
    private void bindUpdateItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_UpdataDetectionPreferenceTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_updata_check, title, false, "", R.drawable.setting_item_omit);
    }

    private void bindAboutItem(ViewHolder viewHolder, int category, int row) {
        String title = context.getResources().getString(R.string.PreferencesActivity_AboutPreferenceTitle);
        bindItem(viewHolder, category, row, R.drawable.setting_item_browser_about, title, false, "", R.drawable.setting_item_omit);
    }
    
    @Override
    public int getCount() {
        // Total rows across all five categories, headers included. For example, counts of {5, 5,
        // 6, 3, 1} give 20 rows.
        return categoryCounts[0] + categoryCounts[1] + categoryCounts[2] + categoryCounts[3] + categoryCounts[4];
    }

    /**
     * No per-row data object is exposed; rows are identified only by their position, which getView
     * maps itself.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every row reports the same id of 0, so position is the only way to tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        ViewHolder viewHolder = null;
        // A new row view is inflated with no parent. Its subviews are looked up once and cached in
        // a ViewHolder set as the tag, so a recycled view skips the findViewById calls.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.system_setting_listview_item, null);
            viewHolder.titleLayout = (RelativeLayout) view.findViewById(R.id.system_content_title_item);
            viewHolder.titleText = (TextView) view.findViewById(R.id.system_content_title_text);
            viewHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.system_content_listview_item);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.system_content_icon);
            viewHolder.arrowView = (ImageView) view.findViewById(R.id.system_content_img);
            viewHolder.nameText = (TextView) view.findViewById(R.id.system_content_name);
            viewHolder.newBadgeView = (ImageView) view.findViewById(R.id.system_content_new);
            viewHolder.chooseText = (TextView) view.findViewById(R.id.system_content_choose);
            viewHolder.dividerView = (ImageView) view.findViewById(R.id.system_content_line2);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
        }
        // The position is tested against running sums of categoryCounts. The offset passed on is
        // the position minus the earlier categories' sizes, which makes it 0 for that category's
        // header. Example with counts {5, 5, 6, 3, 1}: position 12 is neither below 5 nor below 10
        // but is below 16, so it falls in category 2 at offset 12 - 5 - 5 = 2 and binds the plugin
        // row.
        if (position < categoryCounts[0]) {
            if (honeycombOrLater) {
                switch (position) {
                case 0: 
                    bindCategoryHeader(viewHolder, 0, position);
                    break;
                case 1: 
                    bindZoomItem(viewHolder, 0, position);
                    break;
                case 2: 
                    bindImageItem(viewHolder, 0, position);
                    break;
                case 3: 
                    bindBrightnessItem(viewHolder, 0, position);
                    break;
                case 4: 
                    bindDefaultBrowserItem(viewHolder, 0, position);
                    break;
                }
            } else {
                switch (position) {
                case 0: 
                    bindCategoryHeader(viewHolder, 0, position);
                    break;
                case 1: 
                    bindZoomItem(viewHolder, 0, position);
                    break;
                case 2: 
                    bindBrightnessItem(viewHolder, 0, position);
                    break;
                case 3: 
                    bindDefaultBrowserItem(viewHolder, 0, position);
                    break;
                }
            }
        } else if (position < categoryCounts[0] + categoryCounts[1]) {
            // Offsets 0 to 4 are handled here, so categoryCounts[1] should be 5 for every row to
            // be bound.
            switch (position - categoryCounts[0]) {
            case 0: 
                bindCategoryHeader(viewHolder, 1, position - categoryCounts[0]);
                break;
            case 1:
                bindClearRecordsItem(viewHolder, 1, position - categoryCounts[0]);
                break;
            case 2:
                bindPasswordItem(viewHolder, 1, position - categoryCounts[0]);
                break;
            case 3: 
                bindClearHistoryExitItem(viewHolder, 1, position - categoryCounts[0]);
            break;
            case 4:
                bindExitBrowserItem(viewHolder, 1, position - categoryCounts[0]);
                break;
            }            
        } else if (position < categoryCounts[0] + categoryCounts[1] + categoryCounts[2]) {
            // Category 2 handles offsets 0 to 5: a header plus five items.
            switch (position - categoryCounts[0] - categoryCounts[1]) {
            case 0: 
                bindCategoryHeader(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            case 1: 
                bindNetworkItem(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            case 2: 
                bindPluginItem(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            case 3: 
                bindOverviewItem(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            case 4: 
                bindHomepageItem(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            case 5: 
                bindUserAgentItem(viewHolder, 2, position - categoryCounts[0] - categoryCounts[1]);
                break;
            }
        } else if (position < categoryCounts[0] + categoryCounts[1] + categoryCounts[2] + categoryCounts[3]) {
            // Category 3 handles offsets 0 to 2: a header plus two items.
            switch (position - categoryCounts[0] - categoryCounts[1] - categoryCounts[2]) {
            case 0:
                bindCategoryHeader(viewHolder, 3, position - categoryCounts[0] - categoryCounts[1] - categoryCounts[2]);
                break;
            case 1: 
                bindUpdateItem(viewHolder, 3, position - categoryCounts[0] - categoryCounts[1] - categoryCounts[2]);
                break;
            case 2: 
                bindAboutItem(viewHolder, 3, position - categoryCounts[0] - categoryCounts[1] - categoryCounts[2]);
                break;
            }
        } else {
            // Any position past the first four categories is drawn as a category 4 header at row
            // 0. Since bindCategoryHeader gives index 4 no title, each such row is an empty
            // header.
            bindCategoryHeader(viewHolder, 4, 0);
        }
        return view;
    }
    
    /**
     * Holds the subviews of one inflated row. titleLayout and titleText serve header mode, and the
     * remaining fields serve content mode; bindItem toggles between the two layouts.
     */
    public final class ViewHolder {
        public RelativeLayout titleLayout;
        public TextView titleText;
        public RelativeLayout contentLayout;
        public ImageView iconView;
        public TextView nameText;
        public ImageView newBadgeView;
        public TextView chooseText;
        public ImageView arrowView;
        public ImageView dividerView;
    }
    
}
