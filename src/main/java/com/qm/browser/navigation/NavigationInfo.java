/*
 * Holds one navigation section: a title, NavigationConfig entries that can only be set, and
 * NavTable items.
 */
package com.qm.browser.navigation;

import java.util.List;

public class NavigationInfo {

    private String title;

    private List<NavigationConfig> entries;

    private List<NavTable> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEntries(List<NavigationConfig> entries) {
        this.entries = entries;
    }

    public List<NavTable> getItems() {
        return items;
    }

    public void setItems(List<NavTable> items) {
        this.items = items;
    }
}
