/*
 * Holds a navigation data source, name and sort order; sortOrder stays -1 until setSortOrder
 * parses a decimal string.
 */
package com.qm.browser.navigation;

public class NavigationConfig {

    private NavTable dataSource;

    private String name;

    private int sortOrder = -1;

    public void setDataSource(NavTable dataSource) {
        this.dataSource = dataSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortOrder(String v) {
        this.sortOrder = Integer.parseInt(v);
    }
}
