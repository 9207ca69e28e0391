/*
 * Holds the rows of one parsed table and its id, which has a setter but no getter.
 */
package com.qm.browser.navigation;

import java.util.List;

public class NavTable {
	private List<NavTableRow> rows;
	private String tableId;

	public List<NavTableRow> getRows() {
		return rows;
	}

	public void setRows(List<NavTableRow> rows) {
		this.rows = rows;
	}
	
	public void setTableId(String id) {
		tableId = id;
	}
}
