/*
 * Plain holder for one custom navigation row read by NavigationDao.loadItems, or for the synthetic
 * add-button entry that loadItems appends.
 */
package com.qm.browser.navigation;

public class NavigationItem {

    /**
     * NavigationDao.addItem sets this from the clock at insertion; deleteItem matches it together
     * with URL and title.
     */
    private long sourceId; /*源ID */

    /* 源类型 */
    private int sourceType;

    private String sourceTitle; /* 源标题 */

    /*
     * 类型：2 为“添加”按钮
     */
    private int type;

    /**
     * Milliseconds from System.currentTimeMillis; loadItems orders rows by this value, oldest
     * first.
     */
    private long createTime; /* 创建时间 */

    private String sourceUrl; /*源地址*/

    /*
     * 是否本地数据
     */
    private int isLocal;

    /**
     * For the add-button entry this points at a bundled asset image.
     */
    private String iconUrl; /*缩略图*/

    private String description; /*描述*/

    private String iconLocalPath;

    private boolean selected = false; /*是否选中*/

    public long getSourceId() {
        return sourceId;
    }

    /**
     * For the add-button entry this holds the saved custom image index, not a source type.
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setIconLocalPath(String iconLocalPath) {
        this.iconLocalPath = iconLocalPath;
    }
}
