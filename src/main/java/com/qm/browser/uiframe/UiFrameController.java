/*
 * Builds the browser's main screen from an inflated layout and switches one content container
 * between the navigation view (viewMode 1) and the current tab's web view (viewMode 2). Events
 * from the title bar, bottom bar, popups, dialogs and tabs arrive through the implemented listener
 * interfaces. Most handlers check viewMode to decide whether navigationView or tabManager does the
 * work, then update pageState, which refreshChrome pushes to the bars, progress bar and floating
 * stop button. Full-screen and skin settings live in AppConfig, and actions the frame cannot
 * perform itself go to the FrameActionListener. The constructor clears the normal-exit flag and
 * destroy sets it again, so a run that skips destroy leads to the recovery offer at the next
 * launch.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.config.AppConfig;
import com.qm.browser.navigation.NavigationDao;
import com.qm.browser.navigation.NavigationView;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.tab.Tab;
import com.qm.browser.tab.TabEventListener;
import com.qm.browser.tab.TabManager;
import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

import java.util.Locale;

/**
 * 界面控制层。控制图形界面
 * 两个模式：列表模式和Web模式
 */
public class UiFrameController implements View.OnClickListener,
        TabEventListener,
        BottomMenuBar.NavigationListener,
        TopTitleBar.TopTitleBarListener,
        AddToPopup.AddToListener,
        SettingDialog.MenuCallback,
        RecoveryDialog.RecoveryCallback,
        TabListDialog.TabListCallback {

    /**
     * Set by the constructor and by setFrameActionListener. Forwarding methods call it without a
     * null check, so it must be set before any event arrives.
     */
    private FrameActionListener listener;

    private Context context;

    // 根级布局
    private RelativeLayout rootLayout;

    // 浏览内容承载布局(可放置NavigationView或WebView)
    private FrameLayout contentContainer;

    // 顶部工具条
    private TopTitleBar topTitleBar;

    // 底部按钮条
    private BottomMenuBar bottomMenuBar;

    // 全屏浏览时悬浮显示停止按钮
    private ImageButton fullscreenStopButton;

    // 全屏浏览时悬浮显示菜单按钮
    private ImageButton fullscreenMenuButton;

    // 进度条
    private ProgressBar progressBar;

    // 列表选项卡浏览页面：导航页面
    private NavigationView navigationView;

    // 选项卡管理
    private TabManager tabManager;

    // 导航页面的事件处理
    private BrowserWebEventHandler browserEventHandler;

    /**
     * Only the values 1 and 2 are ever assigned. Each handler tests them separately, so any other
     * value would make those handlers do nothing.
     */
    private int viewMode = 1;       // 页面模式， 1=列表模式，2=Web模式

    // 状态：工具条是否显示。默认为显示
    private boolean toolbarsVisible;

    // 页面状态
    private PageState pageState;

    // 加入页面菜单
    private AddToPopup addToPopup;

    // 扩展菜单对话框
    private SettingDialog settingDialog;

    // 选项卡列表页面
    private TabListDialog tabListDialog;

    // 隐藏悬浮菜单按钮的消息
    private static int hideMenuWhat = 0;



    // 全屏模式下延时隐藏悬浮菜单按钮
    private Handler hideMenuHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what equal to hideMenuWhat (0) are handled. onContentTap posts
            // them with a 4000 ms delay, so the floating menu button disappears four seconds after
            // the last tap.
            if (msg.what == hideMenuWhat) {
                if (View.INVISIBLE != fullscreenMenuButton.getVisibility()) {
                    fullscreenMenuButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * 构造方法
     *
     * @param context
     */
    public UiFrameController(Context context, FrameActionListener listener, boolean isDirectRun) {
        this.context = context;
        this.listener = listener;
        this.viewMode = 1;

        // Created before initNavigationView runs, because BrowserWebEventHandler is built with
        // this tabManager.
        tabManager = new TabManager(this.context, this);

        this.toolbarsVisible = true;

        pageState = new PageState();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent. The caller gets this view from getRootView and attaches it
        // itself.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.ui_frame, null);
        topTitleBar = (TopTitleBar) rootLayout.findViewById(R.id.top_title_bar);
        topTitleBar.setTopTitleBarListener(this);

        bottomMenuBar = (BottomMenuBar) rootLayout.findViewById(R.id.bottom_menu_bar);
        bottomMenuBar.setBottomMenuBarListener(this);

        contentContainer = (FrameLayout) rootLayout.findViewById(R.id.content);

        fullscreenStopButton = (ImageButton) rootLayout.findViewById(R.id.fullscreen_stop_loading_button);
        fullscreenMenuButton = (ImageButton) rootLayout.findViewById(R.id.fullscreen_show_menu_button);

        fullscreenStopButton.setOnClickListener(this);
        fullscreenMenuButton.setOnClickListener(this);

        progressBar = (ProgressBar) rootLayout.findViewById(R.id.progress_bar);

        // The bar starts hidden with a -3dp bottom margin. updateProgressBar switches between this
        // hidden state and a visible state with a 0 margin.
        progressBar.setVisibility(View.INVISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
        params.setMargins(0, 0, 0, DisplayUtils.dipToPx(this.context, -3.0F));
        progressBar.setLayoutParams(params);

        // 加入到菜单
        addToPopup = new AddToPopup(this.context);
        addToPopup.setListener(this);

        // 扩展菜单对话框
        settingDialog = new SettingDialog(this.context);
        settingDialog.setCallback(this);

        // 选项卡列表
        tabListDialog = new TabListDialog(this.context);
        tabListDialog.setCallback(this);

        // 导航页面
        initNavigationView();

        // 首次启动
        boolean isFirstLaunch = AppConfig.isFirstLaunch(true);
        // The first-launch flag is cleared at once, so every later construction takes the recovery
        // branch below.
        if (isFirstLaunch) {
            AppConfig.setFirstLaunch(false);
        }

        // 空选项卡页
        tabManager.addTab(null, null);

        // Startup recovery rule: on any launch after the first, if the normal-exit flag from the
        // previous run is still false and saved tabs exist, they are offered for restore. isDirectRun
        // restores at once, without showing the dialog.
        boolean isNormalExit = AppConfig.isNormalExit(true);
        // Read after the empty tab has been added, so it depends only on what TabManager reports
        // as saved.
        boolean savedStateEmpty = tabManager.isSavedStateEmpty();
        if (!isFirstLaunch) {// 非首次启动
            if (!isNormalExit && !savedStateEmpty) {// 非正常退出且有保存的选项卡
                if (!isDirectRun) {
                    showRecoveryDialog();
                } else {
                    // onRecoveryClicked calls resetTabs before restoring, and adds a blank tab
                    // when nothing is restored.
                    onRecoveryClicked();
                }
            }
        } else {// 首次启动
            AppConfig.isFullScreen(false);
        }

        // 运行期间标记为非正常退出
        AppConfig.setNormalExit(false);

        // Runs after tabListDialog has been created, because applyBackground also themes that
        // dialog.
        applyBackground();

        // At this point viewMode is still 1, so enterFullScreen only stores the flag and notifies
        // the listener. The toolbars are hidden later, when showWebMode or enterWebMode runs in
        // full-screen mode.
        if (AppConfig.isFullScreen(false)) {
            enterFullScreen();
        }
    }

    /**
     * 获取根级布局视图
     *
     * @return 根级布局视图
     */
    public View getRootView() {
        return rootLayout;
    }

    /**
     * 显示应用设置菜单页面
     */
    public void showSettingsDialog() {
        // Shows the menu the same way the bottom bar's settings button does, using that bar's
        // measured height as the vertical offset.
        this.onSettings(bottomMenuBar);
    }

    /**
     * 清除所有选项卡的历史记录
     */
    public void clearAllTabHistory() {
        tabManager.clearAllTabHistory();
    }

    /**
     * Skin id 0 selects the plain background color. Any other id uses the SkinManager wallpaper.
     * If that bitmap is null, the user sees a toast and the stored id is reset to 0, but the bars
     * and the tab list still receive the nonzero skinIndex for this call.
     */
    public void applyBackground() {
        int skinIndex = AppConfig.getSkinId(0);

        if (skinIndex != 0) {
            Bitmap bitmap = SkinManager.getInstance().getWallpaperBitmap();
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                rootLayout.setBackgroundDrawable(drawable);
            } else {
                Toast.makeText(context, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
                AppConfig.saveSkinId(0);
            }
        } else {
            rootLayout.setBackgroundResource(R.color.home_page_backgroup);
        }

        topTitleBar.setSkinEnabled(skinIndex);
        bottomMenuBar.setThemeMode(skinIndex);
        tabListDialog.applyTheme(skinIndex);
    }

    /**
     * Removes all tabs and releases the navigation view, then marks the exit as normal so the next
     * launch skips recovery.
     */
    public void destroy() {
        tabManager.removeAllTabs();
        if (navigationView != null) {
            navigationView.releaseResources();
        }

        // 退出Activity销毁时标记为正常退出
        AppConfig.setNormalExit(true);
    }

    public void setFrameActionListener(FrameActionListener listener) {
        this.listener = listener;
    }

    /**
     * In list mode only the flag is stored and the listener notified. In web mode the bars are
     * hidden, and the stop button can then appear because hideToolbars has already cleared
     * toolbarsVisible.
     */
    public void enterFullScreen() {
        AppConfig.setFullScreen(true);
        // 更新工具显示
        if (viewMode == 2) {
            hideToolbars();
            showFullScreenStopButton();
            rootLayout.requestLayout();
        }

        this.listener.onEnterFullScreen();
    }

    /**
     * Shows the toolbars and hides both floating buttons in every view mode, then clears the
     * stored flag.
     */
    public void exitFullScreen() {
        AppConfig.setFullScreen(false);

        showToolbars();
        hideFullScreenButtons();

        rootLayout.requestLayout();

        this.listener.onExitFullScreen();
    }

    /**
     * Hides the floating buttons with INVISIBLE, while hideToolbars uses GONE, which removes the
     * bars from layout so the content can grow.
     */
    public void hideFullScreenButtons() {
        if (View.INVISIBLE != fullscreenMenuButton.getVisibility()) {
            fullscreenMenuButton.setVisibility(View.INVISIBLE);
        }
        if (View.INVISIBLE != fullscreenStopButton.getVisibility()) {
            fullscreenStopButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showFullScreenStopButton() {
        // All three conditions must hold: the toolbars are hidden, the button is not already
        // visible and the page is loading. It never hides the button; updateStopButton and
        // hideFullScreenButtons do that.
        if (!toolbarsVisible && fullscreenStopButton.getVisibility() != View.VISIBLE && pageState.isLoading()) {
            fullscreenStopButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideToolbars() {
        if (View.GONE != topTitleBar.getVisibility()) {
            topTitleBar.setVisibility(View.GONE);
        }
        if (View.GONE != bottomMenuBar.getVisibility()) {
            bottomMenuBar.setVisibility(View.GONE);
        }

        // toolbarsVisible tracks the last call to hideToolbars/showToolbars. It does not follow
        // direct setVisibility calls, such as those in setTabListVisible.
        toolbarsVisible = false;
    }

    public void showToolbars() {
        if (topTitleBar.getVisibility() != View.VISIBLE) {
            topTitleBar.setVisibility(View.VISIBLE);
        }
        if (bottomMenuBar.getVisibility() != View.VISIBLE) {
            bottomMenuBar.setVisibility(View.VISIBLE);
        }

        toolbarsVisible = true;
    }

    /**
     * Pauses whichever surface the current mode shows: the navigation view in list mode or the
     * current tab in web mode. resumeCurrent mirrors this.
     */
    public void pauseCurrent() {
        if (viewMode == 1) {
            navigationView.pauseAll();
        }

        if (viewMode == 2) {
            tabManager.pauseCurrentTab();
        }
    }

    public void resumeCurrent() {
        if (viewMode == 1) {
            navigationView.resumeAll();
        }

        if (viewMode == 2) {
            tabManager.resumeCurrentTab();
        }
    }

    /**
     * 显示列表选项卡导航页面。
     */
    public void showListPage() {
        // Unlike backToListMode, this always detaches the current tab and records no statistics
        // event.
        viewMode = 1;
        tabManager.detachCurrentTab(contentContainer);

        navigationView.resumeAll();
        navigationView.requestFocus();

        // List mode is locked to portrait. Web mode releases the lock with
        // SCREEN_ORIENTATION_UNSPECIFIED.
        this.listener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 设置当前选项卡模式
        tabManager.setCurrentTabDisplayState(1);

        // 处理工具显示
        if (AppConfig.isFullScreen(false)) {
            // In full-screen mode the toolbars come back for the list page. showWebMode hides them
            // again.
            showToolbars();
        }

        refreshNavigationState();
    }

    /**
     * The navigation view is paused before the current tab is attached and shown. The tab's
     * display state is then set to 2, which switchToTab, closeTab and handleBack read to choose a
     * mode.
     */
    @Override
    public void showWebMode() {
        viewMode = 2;

        navigationView.pauseAll();

        tabManager.attachCurrentTab(contentContainer);
        tabManager.showCurrentTab();

        // 横屏切换
        this.listener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // 设置当前选项卡模式
        tabManager.setCurrentTabDisplayState(2);

        // 处理工具显示
        if (AppConfig.isFullScreen(false)) {
            hideToolbars();
        }

        // 更新浏览导航栏属性
        refreshNavigationState();
    }

    public void hideWebView() {
        tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
    }

    public void showWebView() {
        tabManager.setCurrentWebViewVisibility(View.VISIBLE);
    }

    /**
     * The navigation view is added to contentContainer once, here. Later mode switches only attach
     * and detach the tab's view next to it.
     */
    private void initNavigationView() {
        // 创建主页选项卡（列表）
        navigationView = new NavigationView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            navigationView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            navigationView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        browserEventHandler = new BrowserWebEventHandler(context, this, tabManager);
        navigationView.setNavigationListener(browserEventHandler);

        contentContainer.addView(navigationView);
    }

    /**
     * In web mode this is always true, because goBack can fall back to the parent tab or to list
     * mode when the tab has no history.
     */
    public boolean canGoBack() {
        boolean canGoBack = false;
        if (viewMode == 1) {
            canGoBack = navigationView.canGoBack();
        } else if (viewMode == 2) {
            canGoBack = true;
        }

        return canGoBack;
    }

    /**
     * In list mode this is true when the navigation view can go forward, or else when the current
     * tab has history. goForward then opens the tab's oldest page.
     */
    public boolean canGoForward() {
        boolean canGoForward = false;
        if (viewMode == 1) {
            canGoForward = true;
            if (!navigationView.canGoForward()) {
                canGoForward = tabManager.hasCurrentTabHistory();
            }
        } else if (viewMode == 2) {
            canGoForward = tabManager.canCurrentTabGoForward();
        }

        return canGoForward;
    }

    /**
     * Clears the current tab's history before loading, so the new URL starts fresh history.
     */
    public void openUrlInCurrentTab(String url) {
        tabManager.clearCurrentHistory();
        tabManager.loadUrlInCurrentTab(url);
    }

    /**
     * 准备进入正常模式之前，如果Tab为空，则直接打开该url
     *
     * @param url
     */
    public void openUrlIfEmpty(String url) {
        // When addTab creates a tab, the URL opens there. When it returns null and the count is
        // exactly 6, the current tab is hidden and the URL loads into it. For any other count
        // nothing happens.
        Tab tab = tabManager.addTab(null, url);

        // 已成功新建选项卡
        if (tab != null) {
            return;
        }

        if (tabManager.getTabCount() == 6) {
            tabManager.hideCurrentTab();
            tabManager.loadUrlInCurrentTab(url);
        }
    }

    /**
     * 刷新工具条、进度条和全屏停止按钮
     */
    private void refreshChrome() {
        // Pushes pageState to both bars, then to the progress bar and the floating stop button.
        // Callers update pageState first and then call this.
        topTitleBar.bindState(pageState);
        bottomMenuBar.updateState(pageState);
        updateProgressBar();
        updateStopButton();
    }

    private void updateProgressBar() {
        int progress = pageState.getProgress();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
        // A progress of 0 or 100 counts as idle: the bar is reset and hidden with the -3dp margin.
        // For example, the value 10 set on page start shows the bar with a 0 margin.
        if (progress == 0 || progress == 100) {
            progressBar.setProgress(0);
            // When loading is idle, the floating menu button is also hidden.
            if (View.INVISIBLE != fullscreenMenuButton.getVisibility()) {
                fullscreenMenuButton.setVisibility(View.INVISIBLE);
            }
            if (View.INVISIBLE != progressBar.getVisibility()) {
                progressBar.setVisibility(View.INVISIBLE);
                params.setMargins(0, 0, 0, DisplayUtils.dipToPx(context, -3.0F));
            }
        } else {
            progressBar.setProgress(progress);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                params.setMargins(0, 0, 0, 0);
            }
        }

        // The params are applied again on every call, even when only the progress value changed.
        progressBar.setLayoutParams(params);
    }

    /**
     * Acts only in full-screen mode with the toolbars hidden. It shows the stop button while
     * pageState is loading and hides it otherwise.
     */
    private void updateStopButton() {
        // 更新全屏模式下按钮的状态
        if (AppConfig.isFullScreen(false) && !toolbarsVisible) {
            boolean loading = pageState.isLoading();
            if (!loading && View.INVISIBLE != fullscreenStopButton.getVisibility()) {
                fullscreenStopButton.setVisibility(View.INVISIBLE);
            }
            if (loading && fullscreenStopButton.getVisibility() != View.VISIBLE) {
                fullscreenStopButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns 0 when viewMode is neither 1 nor 2.
     */
    public int getProgress() {
        int progress = 0;

        if (viewMode == 1) {
            progress = navigationView.getProgress();
        }

        if (viewMode == 2) {
            progress = tabManager.getCurrentLoadProgress();
        }

        return progress;
    }

    /**
     * In list mode, if the navigation view cannot go forward, the current tab's oldest page is
     * opened instead, which matches canGoForward.
     */
    public void goForward() {
        if (viewMode == 1) {
            if (navigationView.canGoForward()) {
                navigationView.goForward();
            } else {
                tabManager.goToOldestPageInCurrentTab();
            }
        } else if (viewMode == 2) {
            tabManager.goForwardInCurrentTab();
        }
    }

    /**
     * In web mode the fallback order is: tab history, then the parent tab through
     * closeToParentTab, then list mode. Progress is reset to 0 so the bar hides until the next
     * page-start event.
     */
    public void goBack() {
        if (viewMode == 1) {
            navigationView.goBack();
        } else if (viewMode == 2) {
            if (tabManager.canCurrentTabGoBack()) {
                tabManager.goBackInCurrentTab();
                pageState.setProgress(0);
            } else if (!tabManager.closeToParentTab()) {
                backToListMode();
            }
        }
    }

    /**
     * 返回按钮处理
     */
    public boolean handleBack() {// 返回按钮
        boolean isConsumed = true;
        if (!canGoBack()) {
            if (tabManager.getTabCount() != 1) {// 关闭当前选项卡
                tabManager.closeCurrentTab();
                if (tabManager.getCurrentTabDisplayState() == 1) {
                    showListPage();
                } else {
                    showWebMode();
                }
            } else {
                isConsumed = false;
            }
        } else {// 返回上一页
            goBack();
            // Here the chrome is refreshed from the existing pageState values; back and forward
            // states are not recomputed.
            refreshChrome();
        }

        return isConsumed;
    }

    /**
     * The stop button halts loading in the current mode and resets progress to 0, so
     * updateProgressBar hides the bar. The menu button brings the toolbars back and hides both
     * floating buttons.
     */
    @Override
    public void onClick(View view) {
        // 停止按钮操作
        if (view == fullscreenStopButton) {
            if (viewMode == 1) {
                navigationView.stopLoading();
            }
            if (viewMode == 2) {
                tabManager.stopLoadingCurrentTab();
            }
            // setHidden is set to true on page start and back to false on stop or at progress 100.
            pageState.setHidden(false);
            pageState.setProgress(0);// 重置进度
            refreshChrome();
        }

        // 是否显示工具栏操作
        if (view == fullscreenMenuButton) {
            showToolbars();
            hideFullScreenButtons();
        }
    }

    // 底部导航栏
    @Override
    public void onBack(BottomMenuBar menuBar) {
        if (canGoBack()) {
            this.goBack();
        } else {
            tabManager.closeCurrentTab();
        }
        refreshChrome();
    }

    @Override
    public void onForwardOrStop(BottomMenuBar menuBar, boolean isStop) {
        // Only web mode resets progress to 0 after stopping; list mode keeps the current value.
        if (isStop) {
            if (viewMode == 1) {
                navigationView.stopLoading();
            }
            if (viewMode == 2) {
                tabManager.stopLoadingCurrentTab();
                pageState.setProgress(0);// 重置进度
            }
            refreshChrome();
        } else {
            goForward();
        }
    }

    @Override
    public void onSettings(BottomMenuBar menuBar) {
        // Shown from the root layout with the bottom bar's measured height as the vertical offset.
        settingDialog.show(rootLayout, 0, menuBar.getMeasuredHeight());
    }

    @Override
    public void onPages(BottomMenuBar menuBar) {
        // The tab ids are set before show so the dialog lists the current tabs.
        tabListDialog.setTabIds(tabManager.getTabIds());
        tabListDialog.show(rootLayout, 0, 0);
    }

    @Override
    public void onHome(BottomMenuBar menuBar) {
        // In list mode Home returns the navigation view to its home page. In web mode it leaves
        // the tab view for list mode.
        if (viewMode == 1) {
            navigationView.goHome();
        }
        if (viewMode == 2) {
            backToListMode();
        }
    }

    /**
     * 显示或隐藏底部按钮条
     *
     * @param show
     */
    @Override
    public void setTabListVisible(boolean show) {
        // Hiding happens only when a skin is set (id greater than 0), and uses INVISIBLE so the
        // bar keeps its space. Without a skin, a request to hide changes nothing.
        if (show) {
            bottomMenuBar.setVisibility(View.VISIBLE);
        } else {// 有皮肤时隐藏BottomMenuBar
            int skinIndex = AppConfig.getSkinId(0);
            if (skinIndex > 0) {
                bottomMenuBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 地址栏
    @Override
    public void onBookmarkClick(TopTitleBar topTitleBar) {
        if (!addToPopup.isShowing()) {
            // Shown only if it is not already showing, placed 23 below the title bar's bottom
            // edge.
            addToPopup.show(rootLayout, 0, topTitleBar.getBottom() + 23);
        }
    }

    @Override
    public void onActionClick(TopTitleBar topTitleBar, int action) {
        // 0=打开地址，1=刷新，2=停止
        if (action == 0) {
            String title = topTitleBar.getTitle();
            // The title bar's text is loaded as a URL. A null or empty text is ignored.
            if (title != null && !title.equals("")) {
                tabManager.loadUrlInCurrentTab(topTitleBar.getTitle());
            }
        }
        if (action == 1) {
            if (viewMode == 2) {
                tabManager.reloadCurrentTab();
            }
            if (viewMode == 1) {
                navigationView.reloadCurrentPage();
            }
        }
        if (action == 2) {
            if (viewMode == 1) {
                navigationView.stopLoading();
            }
            if (viewMode == 2) {
                tabManager.stopLoadingCurrentTab();
            }
        }
    }

    @Override
    public void onUrlClick(TopTitleBar topTitleBar) {
        // In list mode an empty string is passed instead of a URL.
        if (viewMode == 1) {
            listener.onTitleBarClick("");
        } else {
            listener.onTitleBarClick(tabManager.getCurrentUrl());
        }
    }

    @Override
    public void onUrlTextChanged(TopTitleBar topTitleBar, Editable text) {
        // Mode 1 means the text still equals the current title and mode 0 means it was edited. If
        // either value is null the mode stays as it is.
        String title = tabManager.getCurrentTitle();
        String url = topTitleBar.getTitle();
        if (title != null && url != null) {
            if (title.equals(url)) {
                topTitleBar.setMode(1);
            } else {
                topTitleBar.setMode(0);
            }
        }
    }

    @Override
    public boolean onUrlKey(TopTitleBar topTitleBar, View view, int keyCode, KeyEvent event) {
        boolean isActionDone = false;

        // Only the Enter key loads the typed text and reports the key as handled; every other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            tabManager.loadUrlInCurrentTab(topTitleBar.getTitle());
            isActionDone = true;
        }

        return isActionDone;
    }

    @Override
    public void onUrlFocusChange(TopTitleBar topTitleBar, boolean hasFocus) {
        // On both gaining and losing focus, the text is reset to the current tab's title.
        topTitleBar.setTitle(tabManager.getCurrentTitle());
    }

    @Override
    public String getDefaultTitle() {
        return "";
    }

    @Override
    public void addBookmark() {
        onBookmarkSelected();
    }

    /**
     * Three cases: a list page with no web page shows a toast; a web page in the navigation view
     * needs a non-empty URL; otherwise the tab's title and URL are used. In that last case a null
     * title shows a toast only while progress is not 100, and at 100 nothing happens.
     */
    @Override
    public void onShortcutSelected() {
        // 添加到主页选项卡
        if (viewMode == 1 && !navigationView.isWebPageShown()) {
            // 当前非网页页面
            Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
        } else if (viewMode == 1 && navigationView.isWebPageShown()) {
            String title = navigationView.getTitle();
            String url = navigationView.getUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
            } else {
                this.listener.onAddToShortcutMenuItemClick(title, url);
            }
        } else {// 内容信息
            if (tabManager.getCurrentTitle() == null) {
                if (tabManager.getCurrentLoadProgress() != 100) {// 查看是否加载完成
                    Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
                }
            } else {
                String title = tabManager.getCurrentTitle();
                String url = tabManager.getCurrentUrl();
                this.listener.onAddToShortcutMenuItemClick(title, url);
            }
        }
    }

    /**
     * Only the tab branch replaces an empty or null title with the URL. The navigation branch
     * saves the title as it is.
     */
    @Override
    public void onBookmarkSelected() {
        // 添加书签
        if (viewMode == 1 && !navigationView.isWebPageShown()) {
            // 当前非网页页面
            Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
        } else if (viewMode == 1 && navigationView.isWebPageShown()) {
            String title = navigationView.getTitle();
            String url = navigationView.getUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(context, context.getResources().getString(R.string.WithoutUrl), Toast.LENGTH_SHORT).show();
            } else {
                BookmarkStore.addBookmark(title, url);
            }
        } else {
            String title = tabManager.getCurrentTitle();
            String url = tabManager.getCurrentUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(context, context.getResources().getString(R.string.WithoutUrl), Toast.LENGTH_SHORT).show();
            } else {
                if (title == null || title.equals("")) {
                    title = url;
                }
                BookmarkStore.addBookmark(title, url);
            }
        }

    }

    @Override
    public void onPageClick() {
        this.listener.addPageClickCount();
    }

    /**
     * A title is replaced by the URL only when it is non-null and empty; a null title is passed on
     * unchanged. The tab branch does not check whether a page is loaded.
     */
    @Override
    public void onNavigationSelected() {
        // 收藏记录
        if (viewMode == 1) {
            if (navigationView.isWebPageShown()) {
                String title = navigationView.getTitle();
                String url = navigationView.getUrl();
                if (title != null && title.equals("")) {
                    title = url;
                }
                collectToNavigation(title, url);
                Statistics.getInstance().recordEvent(12, 3, url, 1);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
            }
        } else {
            String title = tabManager.getCurrentTitle();
            String url = tabManager.getCurrentUrl();
            if (title != null && title.equals("")) {
                title = url;
            }
            collectToNavigation(title, url);
            Statistics.getInstance().recordEvent(12, 3, url, 1);
        }

    }

    /**
     * 添加到导航收藏，结果以提示显示
     */
    private void collectToNavigation(String title, String url) {
        // A result of 0 means added, -1 means failed, and any other value means the item already
        // exists.
        int result = NavigationDao.getInstance(context).addItem(title, url);
        if (result == 0) {
            Toast.makeText(context, "\"" + title + "\"" + context.getString(R.string.custom_nav_add_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, result == -1 ? R.string.custom_nav_add_fail : R.string.custom_nav_add_exist, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openHistory() {
        this.listener.onOpenBookmarkMenuItemClick();
    }

    /**
     * Reloads whichever page the current mode shows; onActionClick action 1 does the same.
     */
    @Override
    public void refreshPage() {
        if (viewMode == 2) {
            tabManager.reloadCurrentTab();
        }
        if (viewMode == 1) {
            navigationView.reloadCurrentPage();
        }
    }

    @Override
    public boolean shouldMailTo(String url) {
        return this.listener.shouldMailTo(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return this.listener.shouldOverrideUrlLoading(url);
    }

    /**
     * Ignored in list mode. A progress of 10 makes updateProgressBar show the bar, and in
     * full-screen mode it also shows the stop button.
     */
    @Override
    public void onWebPageStarted() {
        if (viewMode != 1) {
            pageState.setProgress(10);
            pageState.setHidden(true);
            refreshChrome();
        }
    }

    @Override
    public void onWebPageFinished() {

    }

    @Override
    public void onNavigationProgressChanged(int newProgress) {
        // Only completion at 100 is handled; intermediate values are not copied into pageState.
        if (viewMode != 2) {
            if (newProgress == 100) {
                pageState.setHidden(false);
                refreshChrome();
            }
        }
    }

    @Override
    public void onWebProgressChanged(int newProgress) {
        if (viewMode != 1) {
            if (newProgress == 100) {
                pageState.setHidden(false);
                refreshChrome();
            }
        }
    }

    @Override
    public void onContentTap() {
        // 全屏模式下：工具条显示时进入全屏，否则显示悬浮菜单按钮并延时隐藏
        if (AppConfig.isFullScreen(false)) {
            // A tap while the bars are shown in full-screen mode hides them again through
            // enterFullScreen. Otherwise it shows the floating menu button.
            if (toolbarsVisible) {
                enterFullScreen();
            } else {
                if (fullscreenMenuButton.getVisibility() != View.VISIBLE) {
                    fullscreenMenuButton.setVisibility(View.VISIBLE);
                }
                // Removing any pending message before posting restarts the 4-second timer on every
                // tap.
                hideMenuHandler.removeMessages(hideMenuWhat);
                hideMenuHandler.sendEmptyMessageDelayed(hideMenuWhat, 4000L);
            }
        }
    }

    /**
     * The selected tab's stored display state decides between list mode and web mode.
     */
    @Override
    public void switchToTab(long tabId) {
        // 按选项卡的显示模式进入列表模式或Web模式
        tabManager.selectTab(tabId);

        if (tabManager.getCurrentTabDisplayState() == 1) {
            showListPage();
        } else {
            showWebMode();
        }
    }

    @Override
    public void closeTab(long tabId) {
        // After removal, the mode follows the display state of the tab that is now current.
        tabManager.removeTab(tabId);
        if (tabManager.getCurrentTabDisplayState() == 1) {
            showListPage();
        } else {
            showWebMode();
        }
    }

    @Override
    public boolean isActiveTab(long tabId) {
        return tabManager.isCurrentTab(tabId);
    }

    /**
     * Tabs in state 1 all share the navigation view's bitmap. Any state other than 1 or 2 returns
     * null.
     */
    @Override
    public Bitmap getTabThumbnail(long tabId) {
        Bitmap image = null;

        int state = tabManager.getTabDisplayState(tabId);

        if (state == 2) {
            image = tabManager.getTabBitmap(tabId);
        } else if (state == 1) {
            image = navigationView.getBitmap();
        }

        return image;
    }

    /**
     * Follows the same state rule as getTabThumbnail: state 1 returns the navigation view's title
     * and unknown states return null.
     */
    @Override
    public String getTabTitle(long tabId) {
        String title = null;
        int state = tabManager.getTabDisplayState(tabId);

        if (state == 2) {
            title = tabManager.getTabTitle(tabId);
        } else if (state == 1) {
            title = navigationView.getTitle();
        }

        return title;
    }

    /**
     * This is not just a check: it creates a blank tab when possible and reports whether that
     * worked.
     */
    @Override
    public boolean canAddTab() {
        // 点击列表上加号时
        return tabManager.addTab(null, null) != null;
    }

    /**
     * A new dialog is built on each call, with this controller receiving its choice.
     */
    public void showRecoveryDialog() {
        final RecoveryDialog recoveryDialog = new RecoveryDialog(context);
        recoveryDialog.setCallback(this);
        recoveryDialog.show();
    }

    /**
     * onCancelClicked does nothing, so the blank tab added in the constructor stays.
     */
    @Override
    public void onRecoveryClicked() {
        // 恢复上次的选项卡，没有恢复任何选项卡时新建空白选项卡
        tabManager.resetTabs();
        if (tabManager.restoreTabs() == 0) {
            tabManager.addTab(null, null);
        }
    }

    @Override
    public void onCancelClicked() {
        // 不恢复
    }

    @Override
    public void onRegisterForContextMenu(View view) {
        listener.frameRegisterForContextMenu(view);
    }

    /**
     * Flips the stored image setting, notifies tabManager through onCleared, and shows a toast
     * naming the new state.
     */
    @Override
    public void toggleImages() {
        // 设置图片模式
        String info;
        if (AppConfig.isLoadImages(true)) {
            AppConfig.setImageEnabled(false);
            info = context.getResources().getString(R.string.imageDisableTip);
        } else {
            AppConfig.setImageEnabled(true);
            info = context.getResources().getString(R.string.imageEnableTip);
        }
        tabManager.onCleared();
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    // 刷新页面状态
    @Override
    public void refreshNavigationState() {
        if (viewMode == 1) {
            pageState.setTabCount(tabManager.getTabCount());

            String url = navigationView.getUrl();
            String title = navigationView.getTitle();

            if (title == null) {
                title = context.getResources().getString(R.string.urlInputTextTip);
            }

            pageState.setTitle(title);
            pageState.setUrl(url);

            if (navigationView.isWebPageShown()) {// 内容信息
                pageState.setPageType(2);
            } else {
                pageState.setPageType(1);
            }
        }

        if (viewMode == 2) {
            pageState.setTabCount(tabManager.getTabCount());

            String url = tabManager.getCurrentUrl();
            String title = tabManager.getCurrentTitle();

            if (title == null || title.equals("")) {
                title = url;
            }

            pageState.setTitle(title);
            pageState.setUrl(url);
            pageState.setPageType(2);
        }

        // Progress and back and forward state are computed by the same mode-aware methods, then
        // pushed to the chrome.
        pageState.setProgress(this.getProgress());
        pageState.setBackEnabled(this.canGoBack());
        pageState.setForwardEnabled(this.canGoForward());

        refreshChrome();
    }

    @Override
    public void onNavigationPageFinished() {
    }

    @Override
    public void sharePage() {
        // Same three cases as onShortcutSelected, but without URL checks: null or empty values are
        // passed on as they are.
        if (viewMode == 1 && !navigationView.isWebPageShown()) {
            Toast.makeText(context, context.getResources().getString(R.string.sharePageTip), Toast.LENGTH_SHORT).show();
        } else if (viewMode == 1 && navigationView.isWebPageShown()) {
            String title = navigationView.getTitle();
            String url = navigationView.getUrl();
            listener.onShareMenuItemClick(title, url);
        } else {
            String title = tabManager.getCurrentTitle();
            String url = tabManager.getCurrentUrl();
            listener.onShareMenuItemClick(title, url);
        }
    }

    @Override
    public void adjustBrightness() {
        this.listener.onLightMenuItemClick();
    }

    @Override
    public void toggleNightMode() {
        this.listener.onNightModeMenuItemClick();
    }

    @Override
    public void openSkin() {
        this.listener.onSkinMenuItemClick();
    }

    /**
     * Reads the stored full-screen flag and calls the opposite transition.
     */
    @Override
    public void toggleFullScreen() {
        if (!AppConfig.isFullScreen(false)) {
            enterFullScreen();
        } else if (AppConfig.isFullScreen(false)) {
            exitFullScreen();
        }
    }

    /**
     * 隐私阅读
     */
    @Override
    public void toggleNoTrace() {
        this.listener.onPrivateReadMenuItemClick();
    }

    @Override
    public void openFeedback() {
        // A fixed query template is loaded as it is, with only the default locale's language code
        // appended at the end.
        String url = "http://feedback.example:9008/feedback/index?a={MOPO_BID}&b={MOPO_CID}&c={MOPO_BVER}&d={MOPO_HSM}&e={MOPO_HST}&f={MOPO_SVER}&g={MOPO_SCRN}&l=" + Locale.getDefault().getLanguage();
        tabManager.loadUrlInCurrentTab(url);
    }

    @Override
    public void openMoreSettings() {
        this.listener.onSettingMenuItemClick();
    }

    @Override
    public void exitBrowser() {
        this.listener.onExitBrowserMenuItemClick();
    }

    @Override
    public void openDownloads() {
        this.listener.onDownloadMenuItemClick();
    }

    @Override
    public void onShowCustomView(View view, int requestOrientation, WebChromeClient.CustomViewCallback callback) {
        listener.onShowCustomView(view, requestOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        listener.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        listener.onHideCustomView();
    }

    @Override
    public void onDetachCurrentTab() {
        tabManager.detachCurrentTab(contentContainer);
    }

    /**
     * Result code 5 adds a tab for the URL and then enters list mode if the URL is null or web
     * mode otherwise. Any other code loads the URL into the current tab. Null data or extras are
     * ignored.
     */
    public void handleUrlResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String newUrl = extras.getString("EXTRA_ID_URL");
                if (resultCode == 5) {
                    tabManager.addTab(newUrl);
                    if (newUrl == null) {
                        backToListMode();
                    } else {
                        enterWebMode();
                    }
                } else {
                    tabManager.loadUrlInCurrentTab(newUrl);
                }
            }
        }
    }

    /**
     * A null URL or "about:start" shows the list page; any other URL loads into the current tab.
     */
    public void handleEditResult(int requestCode, int resultCode, Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            String newUrl = extras.getString("EXTRA_ID_URL");
            if (newUrl != null && !newUrl.equals("about:start")) {
                tabManager.loadUrlInCurrentTab(newUrl);
            } else {
                showListPage();
            }
        }
    }

    // 输入框编辑完成后返回到界面
    public void handleStartResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String newUrl = extras.getString("EXTRA_ID_URL");
                if ("about:start".equals(newUrl)) {
                    showListPage();
                } else if (resultCode == 5) {
                    tabManager.addTab(newUrl);
                    if (newUrl == null) {
                        backToListMode();
                    } else {
                        enterWebMode();
                    }
                } else {
                    tabManager.loadUrlInCurrentTab(newUrl);
                }
            }
        }
    }

    /**
     * 处理选项卡界面返回
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleTabResult(int requestCode, int resultCode, Intent data) {
        // A null URL is ignored. "about:start" shows the list page, and any other URL loads in the
        // current tab.
        Bundle extras = data.getExtras();
        if (extras != null) {
            String url = extras.getString("EXTRA_ID_URL");
            if (url != null) {
                if (url.equals("about:start")) {
                    // 显示列表页面
                    showListPage();
                } else {// 显示内容信息
                    tabManager.loadUrlInCurrentTab(url);
                }
            }
        }
    }

    /**
     * When the current tab is in display state 3, only viewMode and orientation change and the
     * chrome is refreshed. Nothing is attached, the navigation view is not paused and the display
     * state is kept.
     */
    @Override
    public void enterWebMode() {
        if (tabManager.getTabDisplayState(tabManager.getCurrentTabId()) == 3) {
            viewMode = 2;
            this.listener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            refreshNavigationState();
        } else {
            // The tab is attached only when switching from list mode, so a repeated call in web
            // mode does not attach it again.
            if (viewMode == 1) {
                viewMode = 2;

                navigationView.pauseAll();

                tabManager.attachCurrentTab(contentContainer);
                tabManager.showCurrentTab();
            }

            this.listener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // 设置当前选项卡模式
            tabManager.setCurrentTabDisplayState(2);

            // 处理工具显示
            if (AppConfig.isFullScreen(false)) {
                hideToolbars();
            }

            // 更新浏览导航栏属性
            refreshNavigationState();
        }
    }

    /**
     * Mirrors onWebPageStarted for the navigation view and is ignored in web mode.
     */
    @Override
    public void onNavigationPageStarted() {
        if (viewMode != 2) {
            // 改变状态
            pageState.setProgress(10);
            pageState.setHidden(true);
            refreshChrome();
        }
    }

    /**
     * The tab is detached only when coming from web mode. Orientation, display state, toolbars,
     * the chrome refresh and the statistics event still apply when already in list mode.
     */
    @Override
    public void backToListMode() {
        // 将NavigationView挂载到contentFrame，返回列表模式
        if (viewMode == 2) {
            viewMode = 1;

            tabManager.detachCurrentTab(contentContainer);

            navigationView.resumeAll();
            navigationView.requestFocus();
        }

        this.listener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 设置当前选项卡模式
        tabManager.setCurrentTabDisplayState(1);

        // 处理工具显示
        if (AppConfig.isFullScreen(false)) {
            showToolbars();
        }

        // 更新浏览导航栏属性
        refreshNavigationState();
        // An event is recorded on every call, using the navigation view's current page statistics
        // value.
        Statistics.getInstance().recordEvent(
                1,
                navigationView.getCurrentPageStatistics(),
                null,
                1);
    }
}
