package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.util.Locale;

/**
   * A ListView Panel use for displaying content
   */
public class MessageListPanel 
	extends FileFilterPanel
{

	protected final static Locale locale = Locale.ENGLISH;

	/**
	 * Static and shared, so header changes made by any panel are seen by every instance and by
	 * panels created later.
	 */
	protected static String[] columnHeaders = {
			UIRes.res.getMessage("FROM_TO"), 
			UIRes.res.getMessage("SUBJECT"), 
			UIRes.res.getMessage("RECEIVED_SENT"), 
			UIRes.res.getMessage("SIZE")};

	/**
	   * Creates a new instance of the message panel.
	   */
	public MessageListPanel()
	{
		super();
		initTable();
	}

	//////////////
	// Initialize
	//////////////

	/**
	   * Creates the layout of the panel.
	   */
	private final void initTable()
	{
	
		// Remove previous view
		viewPanel.remove(treeView);

		// Initialize new view
		treeView = new BackupServerTree2();
		treeView.setBorder(null);
		viewPanel.add(treeView, BorderLayout.CENTER);

		// Uses Dynamic Table Model
		tableModel = new VectorTableModel(columnHeaders);
		// The model is built from the shared headers as they stand at this point, which may
		// already have been changed by another panel.
		table.setModel(tableModel);

		table.setRenderer(new MailCellRenderer());

		// Loads the context
		treeView.setContext(context);
	}

	///////////////////
	// File Management
	///////////////////

	/**
	   * Sets the current file node being viewed
	   */
	protected final void setCurrentNode(FileTreeNode nodeInView)
	{
		// The base class handles the node first; only the headers of columns 0 and 2 change here.
		super.setCurrentNode(nodeInView);

		// Only mail nodes change the column headers
		if (!(nodeInView instanceof ExchangeMailNode))
		{
			return;
		}

		ExchangeMailNode node = (ExchangeMailNode) nodeInView;
		// Item types 52, 57 and 58 show TO and SENT; 53 and 55 show FROM and RECEIVED; every other
		// mail node goes back to the combined headers.
		if (node.itemType == 52 || node.itemType == 57 || node.itemType == 58)
		{

			columnHeaders[0] = UIRes.res.getMessage("TO");
			columnHeaders[2] = UIRes.res.getMessage("SENT");
			table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
			table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);
			// Setting a header value does not repaint the header, so it is repainted here.
			table.getTableHeader().repaint();
			return;

		}

		if (node.itemType == 53 || node.itemType == 55)
		{

			columnHeaders[0] = UIRes.res.getMessage("FROM");
			columnHeaders[2] = UIRes.res.getMessage("RECEIVED");
			table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
			table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);
			table.getTableHeader().repaint();
			return;

		}

		columnHeaders[0] = UIRes.res.getMessage("FROM_TO");
		columnHeaders[2] = UIRes.res.getMessage("RECEIVED_SENT");

		table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
		table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);

		table.getTableHeader().repaint();

	}

}
