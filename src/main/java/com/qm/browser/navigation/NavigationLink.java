package com.qm.browser.navigation;

/**
 * Plain title, url and icon holder; NavigationItemList wraps each one as an ItemHolder with no
 * subtitle.
 */
public class NavigationLink {

    private String title; /* url的显示名称 */

    private String url; /* url的跳转地址 */

    private String iconUrl; /* url的缩略图地址 */

    /**
     * 获取显示名称
     *
     * @return 显示名称
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置显示名称
     *
     * @param title
     *            显示名称
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取跳转地址
     *
     * @return 跳转地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置跳转地址
     *
     * @param url
     *            地址对应的字符串
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
