package com.qm.browser.navigation;

/**
 * Data holder for one grid tile. Its id is a String, unlike the long sourceId in NavigationItem.
 */
public class NavigationTile {

    private String id; /* 图块的唯一标识 */

    private String title; /* 图块的显示名称 */

    private String url; /* 图块的跳转地址 */

    private String iconUrl; /* 图块的显示图片(在线)地址 */

    /**
     * Kept separately from iconUrl; nothing here keeps the two paths in step.
     */
    private String iconLocalPath; /* 图块的显示图片(本地)地址 */

    /**
     * 构造函数
     */
    public NavigationTile() {
    }

    /**
     * 设置标块id
     *
     * @param id
     *            图块id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取图块显示名称
     *
     * @return 图块显示名称
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置图块显示名称
     *
     * @param title
     *            图块显示名称
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取图块跳转地址
     *
     * @return 图块跳转地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置图块跳转地址
     *
     * @param url
     *            图块跳转地址字符串
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取图标显示图片（在线）地址
     *
     * @return 图标的显示图片（在线）
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * 设置图标显示图片（在线）地址
     *
     * @param iconUrl
     *            图标显示图片（在线）地址字符串
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * 获取图标显示图片（本地）地址
     *
     * @return 图标的显示图片（本地）地址
     */
    public String getIconLocalPath() {
        return iconLocalPath;
    }

    /**
     * 设置图标显示图片（本地）地址
     *
     * @param iconLocalPath
     *            图标显示图片（本地）地址字符串
     */
    public void setIconLocalPath(String iconLocalPath) {
        this.iconLocalPath = iconLocalPath;
    }
}
