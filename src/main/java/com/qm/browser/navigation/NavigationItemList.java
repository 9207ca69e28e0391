/*
 * Wraps either NavigationLink or NavigationItem objects in ItemHolder entries, so callers read
 * title, URL and icon the same way for both. The constructor picks the element type from the first
 * element and casts every other non-null element to that type. getCount and getItem then index the
 * wrapped list in input order.
 */
package com.qm.browser.navigation;

import java.util.ArrayList;

/**
 * 将推荐地址或自定义导航数据统一包装成条目列表
 */
public class NavigationItemList {

    /** 存放包装后的数据条目 */
    private ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();

    public NavigationItemList(ArrayList<Object> mRecommendItems) {
        // An empty input, a null first element, or a first element of any other type leaves the
        // list empty.
        if (mRecommendItems.size() > 0) {
            if (mRecommendItems.get(0) instanceof NavigationLink) {
                // Every non-null element must have the first element's type, or the cast throws
                // ClassCastException; null elements are skipped, so getCount can be lower than the
                // input size.
                for (Object item : mRecommendItems) {
                    if (item != null) {
                        NavigationLink link = (NavigationLink) item;
                        items.add(new ItemHolder(link.getTitle(), null, link
                                .getUrl(), link.getIconUrl(), item));
                    }
                }
            }
            else
                if (mRecommendItems.get(0) instanceof NavigationItem) {
                    for (Object item : mRecommendItems) {
                        if (item != null) {
                            NavigationItem link = (NavigationItem) item;
                            items.add(new ItemHolder(link.getSourceTitle(), null,
                                    link.getSourceUrl(), link.getIconUrl(),
                                    item));
                        }
                    }
                }
        }
    }

    /** 获取条目个数 */
    public int getCount() {
        return items.size();
    }

    public ItemHolder getItem(int index) {
        // Indexes follow the input order minus the skipped nulls; an out-of-range index throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    /** 条目对象 */
    public class ItemHolder {

        /** 条目显示主文本 */
        private String name;

        /** 条目显示副文本 */
        private String subtitle;

        /** 条目对应链接地址 */
        private String url;

        /** 条目对应图标 */
        private String iconUrl;

        /** 条目对应数据 */
        private Object source;

        /**
         * The outer constructor always passes a null subtitle, and source keeps the original
         * object so callers can cast it back.
         */
        public ItemHolder(String name, String subtitle, String url,
                String iconUrl, Object source) {
            this.name = name;
            this.subtitle = subtitle;
            this.url = url;
            this.iconUrl = iconUrl;
            this.source = source;
        }

        /** 获取条目名称 */
        public String getName() {
            return name;
        }

        /** 获取条目对应链接 */
        public String getUrl() {
            return url;
        }

        /** 获取条目对应图标 */
        public String getIconUrl() {
            return iconUrl;
        }

        /** 获取条目对应数据对象 */
        public Object getSource() {
            return source;
        }
    }
}
