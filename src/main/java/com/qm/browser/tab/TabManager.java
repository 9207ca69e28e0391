/*
 * Keeps the browser's open tabs, which one is current, and a per-tab record in AppConfig so the
 * open pages can be reopened on the next start. Tab ids come from a counter that only grows until
 * resetTabs. A tab's saved URL lives in the AppConfig slot keyed by its id, and the saved count is
 * the number of ids handed out. The constructor reads the saved slots into savedUrls and clears
 * them; restoreTabs later reopens those URLs as new tabs, and setCurrentTabDisplayState writes
 * slots again. The shared web and chrome clients report page events back here, and UI changes go
 * out through the TabEventListener.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class TabManager
{
    private Context context;
    /**
     * Insertion order matters: removeTab falls back to the tab before the removed one, and
     * selectLastTab takes the final element.
     */
    private ArrayList<Tab> tabs;
    private Tab currentTab;
    /**
     * -1 means no current tab; otherwise it equals currentTab's id.
     */
    private long currentTabId;
    private int tabCounter; // 新建tab后，自增1, 然后赋值给tab.id
    private TabEventListener listener;
    private TabWebViewClient webClient;
    private TabChromeClient chromeClient; // webview chrome 窗口事件处理,包括进度改变，标题改变
    private int savedTabCount; // 保存的tab数
    /**
     * Saved id of the previously current tab, compared with slot indices in restoreTabs.
     */
    private int savedCurrentIndex;
    /**
     * One entry per saved slot up to savedTabCount, null where a slot held nothing.
     */
    private LinkedList<String> savedUrls; // 保存的url列表

    public TabManager(Context context, TabEventListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.currentTab = null;
        this.currentTabId = -1;
        this.tabCounter = -1;
        this.tabs = new ArrayList<Tab>();
        webClient = new TabWebViewClient(this.context, this);
        chromeClient = new TabChromeClient(this.context, this);
        this.savedTabCount = AppConfig.getSavedTabCount(0);
        this.savedCurrentIndex = AppConfig.getSavedCurrentTabIndex(0);
        this.savedUrls = new LinkedList<String>();
        for (int i = 0; i < savedTabCount; i++)
        {
            String url = AppConfig.getSavedTabUrl(i, null);
            savedUrls.add(url);
            // Each slot is cleared once read, so the last session survives only in savedUrls until
            // tabs write their slots again.
            AppConfig.setSavedTabUrl(i, null);
        }
    }

    // 当前tab个数小于限制
    private boolean canAddTab()
    {
        // At most six tabs: with six open, the next request shows the tip and is refused.
        boolean flag = 6 > tabs.size();
        if (!flag)
        {
            Toast.makeText(context, context.getResources().getString(R.string.maxTabCountTip), Toast.LENGTH_SHORT)
                    .show();
        }
        return flag;
    }

    public int getTabCount()
    {
        return tabs.size();
    }

    public long[] getTabIds()
    {
        int tabCount = tabs.size();
        long[] ids = new long[tabCount];
        for (int i = 0; i < tabCount; i++)
        {
            ids[i] = tabs.get(i).getId();
        }
        return ids;
    }

    public TabWebViewClient getWebClient()
    {
        return webClient;
    }

    public TabChromeClient getChromeClient()
    {
        return chromeClient;
    }

    public long getCurrentTabId()
    {
        return currentTabId;
    }

    public Tab getCurrentTab()
    {
        return currentTab;
    }

    public void notifyTabsChanged()
    {
        listener.enterWebMode();
    }

    public void hideCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.reset();
            listener.showWebMode();
            // State 3 marks the tab as hidden until its page finishes; onTabProgressChanged
            // switches it to 2 and shows it at progress 100.
            currentTab.setTabDisplayState(3);
            currentTab.setVisibility(View.INVISIBLE);
        }
    }

    public void showCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.setVisibility(View.VISIBLE);
            currentTab.getWebView().requestFocus();
        }
    }

    public void clearCurrentHistory()
    {
        if (currentTab != null)
        {
            currentTab.clearHistory();
        }
    }

    public void hideCustomView()
    {
        listener.onHideCustomView();
    }

    public String getDefaultTitle()
    {
        return listener.getDefaultTitle();
    }

    public Tab addTab(Tab parent, String url)
    {
        if (canAddTab())
        {
            tabCounter++; // tabCounter从-1逐渐增加加到N
            Tab tab = new Tab(context, this, tabCounter); // tab.tabId从0逐渐增加到N
            tabs.add(tab);
            // Saved count is tabCounter + 1, the number of ids issued, not tabs.size(); slots of
            // closed tabs just stay null.
            AppConfig.setSavedTabCount(tabCounter + 1);
            if (parent != null)
            {
                // Parent and child are linked both ways, so closeToParentTab can return to the
                // opener.
                parent.addChildTab(tab);
                tab.setParentTab(parent);
            }
            // The new tab becomes current before the listener is told to switch modes.
            selectTab(tab);
            listener.backToListMode();
            if (url != null)
            {
                tab.openUrl(url);
                listener.enterWebMode();
            } else
            {
                // With no URL, the blank tab stays in list mode.
                listener.backToListMode();
            }
            return tab;
        } else
        {
            // Callers get null when the six-tab limit was hit.
            return null;
        }
    }

    public Tab addTab(String url)
    {
        // The current tab, possibly null, becomes the parent.
        return addTab(currentTab, url);
    }

    public void removeAllTabs()
    {
        // 将之前保存tabids和tab选择状态置空
        // Saved URL slots are keyed by tab id, so the saved count is the number of ids handed out.
        int tabCount = tabCounter + 1;
        for (int i = 0; i < tabCount; i++)
        {
            AppConfig.setSavedTabUrl(i, null);
        }
        AppConfig.setSavedTabCount(0);
        AppConfig.setSavedCurrentTabIndex(0);
        // 移除所有tab
        for (Tab tab : tabs)
        {
            // tabCounter is left as it is, so tabs added afterwards keep getting new ids.
            tab.release();
        }
        tabs.clear();
        currentTab = null;
        currentTabId = -1;
    }

    public void setCurrentWebViewVisibility(int visibility)
    {
        if (currentTab != null)
        {
            currentTab.setWebViewVisibility(visibility);
        }
    }

    public void removeTab(long tabID)
    {
        Tab prevTab = null;
        Tab oldTab = null;
        // Finds the tab and remembers the one just before it in the list.
        for (Tab tab : tabs)
        {
            if (tabID == tab.getId())
            {
                oldTab = tab;
                if (tabID == currentTabId && prevTab != null)
                {
                    // Closing the current tab first hands focus to its left neighbour; that
                    // changes currentTabId, so the block below is skipped. Example: ids [0,1,2]
                    // with 1 current selects 0.
                    selectTab(prevTab.getId());
                }
                break;
            } else
            {
                prevTab = tab;
            }
        }
        if (tabs.contains(oldTab))
        {
            tabs.remove(oldTab);
        }
        // 如果移除的是当前tab，从tab列表中选择一个tab作为当前tab
        if (currentTabId == tabID)
        {
            // Reached only when the removed tab was current and first in the list; the first
            // remaining tab becomes current, so closing current 0 in [0,1,2] selects 1.
            listener.backToListMode();
            currentTab = null;
            currentTabId = -1;
            if (tabs.size() != 0)
            {
                for (Tab tab : tabs)
                {
                    if (tab != null)
                    {
                        selectTab(tab.getId());
                        break;
                    }
                }
            }
        }
        // Requires tabID to match a listed tab, since oldTab is used from here on; clearing its
        // slot keeps it out of the next restore.
        AppConfig.setSavedTabUrl(oldTab.getId(), null);
        oldTab.detachFromTree();
        oldTab.release();
        // Stays the number of ids issued, even after a removal.
        AppConfig.setSavedTabCount(tabCounter + 1);

        if (tabs.size() == 0)
        {
            // The list is never left empty: a blank tab replaces the last one closed.
            addTab(null, null);
        }

        listener.refreshNavigationState();
    }

    public void showCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback)
    {
        listener.onShowCustomView(view, orientation, callback);
    }

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        listener.onShowCustomView(view, callback);
    }

    public void detachCurrentTab(ViewGroup container)
    {
        // The tag "TabTag" plus the id tells whether the tab is already in container, so a second
        // call does nothing; attachCurrentTab uses the same test the other way round.
        if (currentTab != null && container.findViewWithTag("TabTag" + currentTab.getId()) != null)
        {
            container.removeView(currentTab);
            currentTab.detachWebView();
        }
    }

    public void removeTab(Tab tab)
    {
        if (tab != null)
        {
            removeTab(tab.getId());
        }
    }

    public void onTabProgressChanged(Tab tab, int progress)
    {
        if (tab == currentTab)
        {
            listener.onWebProgressChanged(progress);
            listener.refreshNavigationState();
        }
        if (progress == 100)
        {
            // Runs for any tab that reaches 100, current or not.
            tab.getWebView().loadAd();

            // A tab hidden by hideCurrentTab is shown again once its load completes.
            if (tab.getTabDisplayState() == 3)
            {
                tab.setTabDisplayState(2);
                tab.setVisibility(View.VISIBLE);
                tab.getWebView().requestFocus();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Removing the pending availability check before posting a new one leaves a single
                // check queued.
                ImageProxyHandler.getInstance().removeMessages(ImageProxyHandler.MESSAGE_CHECK_AVAILABILITY);
                ImageProxyHandler.getInstance().sendEmptyMessage(ImageProxyHandler.MESSAGE_CHECK_AVAILABILITY);
                ImageProxyHandler.getInstance().sendEmptyMessage(ImageProxyHandler.MESSAGE_TRIM_CACHE);
            }
        }
    }

    public void setCurrentTabDisplayState(int displayState)
    {
        if (currentTab != null)
        {
            currentTab.setTabDisplayState(displayState);
            // State 1 clears the tab's slot so it is not restored; any other state saves its
            // current URL under the tab's id.
            if (displayState == 1)
            {
                AppConfig.setSavedTabUrl(currentTab.getId(), null);
            } else
            {
                AppConfig.setSavedTabUrl(currentTab.getId(), currentTab.getUrl());
            }
        }
    }

    public void selectTab(long tabId)
    {
        // Does nothing when the id is already current or matches no listed tab.
        if (currentTabId != tabId)
        {
            Tab nextTab = null;
            for (Tab tab : tabs)
            {
                if (tabId == tab.getId())
                {
                    nextTab = tab;
                    // The listener is told before the fields change, so getCurrentTab still
                    // returns the outgoing tab during that callback.
                    onTabDeselected();
                    currentTabId = tabId;
                    currentTab = nextTab;
                    // Stores the tab id, narrowed to int, not its list position.
                    AppConfig.setSavedCurrentTabIndex((int) currentTabId);
                    break;
                }
            }
        }
    }

    public void attachCurrentTab(ViewGroup container)
    {
        if (currentTab != null && container.findViewWithTag("TabTag" + currentTab.getId()) == null)
        {
            container.addView(currentTab);
            currentTab.attachWebView();
        }
    }

    public void selectTab(Tab tab)
    {
        if (tab == null)
        {
            return;
        }
        if (currentTab == tab && currentTabId == tab.getId())
        {
            return;
        }
        // A tab not yet listed is appended here, with no six-tab check and no new id.
        if (!tabs.contains(tab))
        {
            tabs.add(tab);
        }
        onTabDeselected();
        currentTabId = tab.getId();
        currentTab = tab;
        AppConfig.setSavedCurrentTabIndex((int) currentTabId);
    }

    public void loadUrlInCurrentTab(String url)
    {
        if (currentTab != null)
        {
            currentTab.openUrl(url);
            listener.enterWebMode();
        }
    }

    public boolean isSavedStateEmpty()
    {
        boolean rc = true;
        // True when nothing was saved or each saved slot was null, e.g. a count of 3 with [null,
        // null, null].
        for (int i = 0; i < savedTabCount; i++)
        {
            String url = savedUrls.get(i);
            if (url != null)
            {
                rc = false;
                break;
            }
        }
        return rc;
    }

    public boolean shouldOverrideUrlLoading(Tab tab, String url)
    {
        return listener.shouldOverrideUrlLoading(url);
    }

    // 恢复上次tab
    public int restoreTabs()
    {
        int restoreCount = 0;
        long restoredCurrentId = -1;
        for (int i = 0; i < savedTabCount; i++)
        {
            String url = savedUrls.get(i);
            if (url != null)
            {
                // addTab(url) makes the then-current tab the parent and selects the new tab, so
                // restored tabs form a parent chain, each with a fresh id from tabCounter.
                Tab tab = addTab(url);
                // The saved index is the old id of the current tab: the tab restored from its slot
                // is selected again.
                if (tab != null && i == savedCurrentIndex)
                {
                    restoredCurrentId = tab.getId();
                }
                // Counts each non-null saved URL, whether or not addTab returned a tab.
                restoreCount++;
            }
        }
        // Example: saved [a, null, c] with savedCurrentIndex 2 on a fresh manager gives tabs 0 and
        // 1, and tab 1, opened from c, is selected.
        if (restoredCurrentId != -1)
        {
            // 恢复上次选择的tab
            selectTab(restoredCurrentId);
            listener.showWebMode();
        }
        return restoreCount;
    }

    public void onTabPageStarted(Tab tab)
    {
        if (tab == currentTab)
        {
            listener.onWebPageStarted();
            listener.refreshNavigationState();
        }
        // Counted for every page start, not only the current tab's.
        Statistics.getInstance().countEvent();
    }

    public boolean isCurrentTab(long tabId)
    {
        return currentTabId == tabId;
    }

    public boolean shouldMailTo(Tab tab, String url)
    {
        return listener.shouldMailTo(url);
    }

    public String getTabTitle(long tabId)
    {
        // Stays null when no listed tab has this id; getTabBitmap follows the same rule.
        String title = null;
        for (Tab tab : tabs)
        {
            if (tabId == tab.getId())
            {
                title = tab.getTitle();
                break;
            }
        }

        return title;
    }

    public void resumeAllTabs()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Pairs with pauseAllTabs, which reports the network as unavailable after a delay.
            ImageProxyHandler.getInstance().sendEmptyMessage(ImageProxyHandler.MESSAGE_NETWORK_AVAILABLE);
        }
        for (Tab tab : tabs)
        {
            tab.resume();
        }
    }

    public void onTabActivated(Tab tab)
    {
        if (tab == currentTab)
        {
            listener.onWebPageFinished();
            listener.refreshNavigationState();
        }
    }

    public void onPageFinished(Tab tab, String title)
    {
        if (tab != null)
        {
            // Each call adds a history record with the title, the tab's URL and its original URL.
            HistoryManager.addHistoryRecord(title, tab.getUrl(), tab.getOriginalUrl());
        }
        // These listener calls run even when tab is null.
        listener.refreshNavigationState();
        listener.onPageClick();
        if (tab != null)
        {
            Statistics.getInstance().recordEvent(6, 0, tab.getUrl(), 1);
        }
    }

    public int getTabDisplayState(long tabId)
    {
        // Returns 1 for an id not in the list, the same default getCurrentTabDisplayState uses.
        int displayState = 1;
        for (Tab tab : tabs)
        {
            if (tabId == tab.getId())
            {
                displayState = tab.getTabDisplayState();
                break;
            }
        }

        return displayState;
    }

    public void pauseCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.pause();
        }
    }

    public void onTabTouched(Tab tab)
    {
        if (tab == currentTab)
        {
            listener.onContentTap();
        }
    }

    public Bitmap getTabBitmap(long tabId)
    {
        Bitmap thumbnail = null;
        for (Tab tab : tabs)
        {
            if (tabId == tab.getId())
            {
                thumbnail = tab.getBitmap();
                break;
            }
        }
        return thumbnail;
    }

    public void pauseAllTabs()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The unavailable message is posted 60000 ms, one minute, later rather than at once.
            ImageProxyHandler.getInstance().sendEmptyMessageDelayed(ImageProxyHandler.MESSAGE_NETWORK_UNAVAILABLE, 60000);
        }
        for (Tab tab : tabs)
        {
            tab.pause();
        }
    }

    public void clearAllTabHistory()
    {
        for (Tab tab : tabs)
        {
            tab.clearHistory();
        }
    }

    public void resumeCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.resume();
        }
    }

    public void onCleared()
    {
    }

    public void resetTabs()
    {
        // Unlike removeAllTabs, AppConfig is left untouched and tabCounter goes back to -1, so the
        // next tab gets id 0 again.
        currentTab = null;
        currentTabId = -1;
        for (Tab tab : tabs)
        {
            tab.release();
        }
        tabs.clear();
        tabCounter = -1;
    }

    public void closeCurrentTab()
    {
        // Goes through removeTab, so the left neighbour or the first remaining tab becomes
        // current, and a blank tab is added if none remain.
        removeTab(currentTabId);
    }

    public void selectLastTab()
    {
        if (tabs.size() != 0)
        {
            Iterator<Tab> it = tabs.iterator();
            Tab lastTab = null;
            do
            {
                lastTab = it.next();
            } while (lastTab != null && it.hasNext());
            selectTab(lastTab.getId());
        }
    }

    public boolean closeToParentTab()
    {
        boolean isParentTab = false;
        if (currentTab != null)
        {
            Tab parentTab = currentTab.getParentTab();
            // Read before removeTab, which releases the tab and its WebView.
            boolean isFromWebPage = currentTab.getWebView() != null && currentTab.getWebView().getTag() != null
                    && currentTab.getWebView().getTag().equals("from_webpage");
            if (parentTab != null)
            {
                // removeTab may select a neighbour; selecting the parent afterwards overrides that
                // choice.
                removeTab(currentTab);
                selectTab(parentTab.getId());
                listener.showWebMode();
                // True only when the tab had a parent and its WebView was not tagged from_webpage;
                // with no parent nothing is closed and false is returned.
                isParentTab = !isFromWebPage;
            }
        }
        return isParentTab;
    }

    public void reloadCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.reload();
            // Navigation state is refreshed right after each action on the current tab, as in
            // stop, back and forward below.
            listener.refreshNavigationState();
        }
    }

    public void stopLoadingCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.stopLoading();
            listener.refreshNavigationState();
        }
    }

    public String getCurrentTitle()
    {
        String curTitle = null;
        if (currentTab != null)
        {
            curTitle = currentTab.getTitle();
        }
        return curTitle;
    }

    public void goBackInCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.goBack();
            listener.refreshNavigationState();
        }
    }

    public void goForwardInCurrentTab()
    {
        if (currentTab != null)
        {
            currentTab.goForward();
            listener.refreshNavigationState();
        }
    }

    public String getCurrentUrl()
    {
        String curUrl = null;
        if (currentTab != null)
        {
            curUrl = currentTab.getUrl();
        }
        return curUrl;
    }

    public void onTabDeselected()
    {
        // Invoked by both selectTab overloads just before the current tab changes.
        listener.onDetachCurrentTab();
    }

    public boolean canCurrentTabGoBack()
    {
        boolean canGoBack = false;
        if (currentTab != null)
        {
            canGoBack = currentTab.canGoBack();
        }
        return canGoBack;
    }

    public boolean canCurrentTabGoForward()
    {
        boolean canGoForward = false;
        if (currentTab != null)
        {
            canGoForward = currentTab.canGoForward();
        }
        return canGoForward;
    }

    public void goToOldestPageInCurrentTab()
    {
        if (currentTab != null)
        {
            // Switches the listener to web mode before jumping to the oldest history entry.
            notifyTabsChanged();
            currentTab.goToOldestHistory();
        }
    }

    public boolean hasCurrentTabHistory()
    {
        boolean hasCurrentTabHistory = false;
        if (currentTab != null)
        {
            hasCurrentTabHistory = currentTab.hasHistory();
        }
        return hasCurrentTabHistory;
    }

    public int getCurrentLoadProgress()
    {
        // Stays 0 when there is no current tab.
        int loadProgress = 0;
        if (currentTab != null)
        {
            loadProgress = currentTab.getLoadProgress();
        }
        return loadProgress;
    }

    public int getCurrentTabDisplayState()
    {
        int displayState = 1;
        if (currentTab != null)
        {
            displayState = currentTab.getTabDisplayState();
        }
        return displayState;
    }
}
