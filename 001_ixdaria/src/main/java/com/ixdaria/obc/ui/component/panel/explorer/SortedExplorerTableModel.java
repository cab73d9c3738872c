/*
 * Table model that sorts each incoming row vector in place by node sort name before storing it, so
 * the caller's vector is reordered.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.Collections;
import java.util.Vector;

public class SortedExplorerTableModel extends SortableTableModel {

	public SortedExplorerTableModel(String[] columnNames) {
		super(columnNames);
	}

	public void setRows(Vector rows) {
		Collections.sort(rows, new NodeNameComparator2(this));
		super.setRows(rows);
	}

}
