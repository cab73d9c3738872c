/*
 * Restore panel for mail messages: it swaps in a BackupServerTree and a four-column table, then
 * relabels the sender and date columns to match the mail type of the selected node.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.util.Locale;

public class MessageListPanel extends RestoreFilePanel {
	protected final static Locale locale = Locale.ENGLISH;
	
	/**
	 * Static, so every instance shares it; setCurrentNode writes into this array, which changes
	 * the labels for all panels.
	 */
	protected static String[] columnNames = {UIRes.res.getMessage ("FROM_TO"), 
												UIRes.res.getMessage ("SUBJECT"), 
												UIRes.res.getMessage ("RECEIVED_SENT"),
												UIRes.res.getMessage ("SIZE")};
	
	public MessageListPanel () {
		init();
	}
	
	/* Initialize UI
	 * 
	 */
	protected final void init() {
		// Removes the inherited tree before adding the new one so that only one tree sits in the
		// center of the content panel.
		contentPanel.remove (treePanel);
		treePanel = new BackupServerTree ();
		
		treePanel.setBorder(null);
		contentPanel.add (treePanel, BorderLayout.CENTER);
		
		tableModel = new VectorTableModel (columnNames);
		table.setModel(tableModel);
		
		table.setRowSelectListener(new RowSelectListener());		
		treePanel.setListener (listener);
	}

	/* Resetting the sender/recipient and date column names for the node's mail type
	 * 
	 */
	protected final void setCurrentNode (FileTreeNode node) {
		super.setCurrentNode (node);
		
		// For nodes that are not MailUpdateEvent, the headers keep whatever labels the last mail
		// node set.
		if (node instanceof MailUpdateEvent == false) return;
		
		MailUpdateEvent eNode = (MailUpdateEvent)node;
		
		// types that list sent mail
		if (eNode.type == 52 ||
			eNode.type == 57 ||
			eNode.type == 58) {
			
			columnNames[0] = UIRes.res.getMessage ("TO");
			columnNames[2] = UIRes.res.getMessage ("SENT");
			
			table.getColumnModel().getColumn(0).setHeaderValue (columnNames[0]);
			table.getColumnModel().getColumn(2).setHeaderValue (columnNames[2]);
			table.getTableHeader().repaint();
			
		// types that list received mail
		} else if (eNode.type == 53 ||
				eNode.type == 55) {
			
			columnNames[0] = UIRes.res.getMessage ("FROM");
			columnNames[2] = UIRes.res.getMessage ("RECEIVED");
			
			table.getColumnModel().getColumn(0).setHeaderValue (columnNames[0]);
			table.getColumnModel().getColumn(2).setHeaderValue (columnNames[2]);
			table.getTableHeader().repaint();
			
		} else {
		
			// Any other type gets the combined labels back; only columns 0 and 2 ever change, and
			// the repaint makes the new header text show.
			columnNames[0] = UIRes.res.getMessage ("FROM_TO");
			columnNames[2] = UIRes.res.getMessage ("RECEIVED_SENT");
			
			table.getColumnModel().getColumn(0).setHeaderValue (columnNames[0]);
			table.getColumnModel().getColumn(2).setHeaderValue (columnNames[2]);
			table.getTableHeader().repaint();
		}		
	}  // End setCurrentNode () ---
}
