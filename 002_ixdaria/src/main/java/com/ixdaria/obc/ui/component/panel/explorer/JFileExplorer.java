/*
 * Shows a folder tree on the left and a paged table of the chosen node's items on the right, with
 * combo boxes below for items per page and current page. setNode stores the node. It then calls
 * updatePages, which counts the node's items through collectNodes, rebuilds the page combo and
 * loads the first page into the table model. Changing the page size rebuilds the page list, while
 * changing the page only reloads the rows for that page. Clicks in the name column either toggle
 * an item's selection state or, on double-click, move the tree selection to the matching folder or
 * to a link's directory target. The nested renderer draws name, size and date cells by reusing the
 * tree cell renderer's components.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JIxdariaSplitPane;
import com.ixdaria.afc.ui.JIxdariaTable;
import com.ixdaria.afc.ui.jHeaderPanel;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.PageSizeOption;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import com.ixdaria.afc.ui.DisabledIcon;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.SizeFormatter;
import java.awt.Component;
import java.util.Date;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class JFileExplorer extends JPanel
{
	/**
	 * Column order matters: configureTable sets widths by index, and the renderer picks name, size
	 * or date content by column 0, 1 and 2.
	 */
	protected String			columnNames[]		= { Messages.resources.getMessage("NAME"), Messages.resources.getMessage("SIZE"),
		Messages.resources.getMessage("DATE_MODIFIED") };
	/**
	 * The choices offered for items per page. The first entry is both the initial selection and
	 * the fallback in getItemsPerPage.
	 */
	protected PageSizeOption	pageSizes[]			= { new PageSizeOption(50), new PageSizeOption(100), new PageSizeOption(200),
		new PageSizeOption(500), new PageSizeOption(1000) };

	protected Color				explorerBorderColor	= ColorUtil.fromHex("B1B1B1");

	/**
	 * Cleared while updatePages empties and refills the page combo, and set again before the new
	 * rows are loaded.
	 */
	protected boolean			comboListenersEnabled	= true;

	/**
	 * The node whose items the table pages through. While it is null, updatePages shows a single
	 * "-" page and showCurrentPage does nothing.
	 */
	protected ExplorerNode2		node = null;
	protected boolean			showFiles	= false;

	protected NodeSelectionListener	treeListener	= new FileExplorerNodeListener(this);

	BorderLayout				thisBorderLayout	= new BorderLayout(0, 4);
	JIxdariaSplitPane				jExplorerSplitPane	= new JIxdariaSplitPane();
	
	protected JPanel			jFolderPanel			= new JPanel();
	BorderLayout				jFolderBorderLayout		= new BorderLayout();
	jHeaderPanel				jFolderHeaderPanel	= new jHeaderPanel();
	EmptyBorder					foldersHeaderBorder	= new FileExplorerBorder(this, 0,
			0, 1, 0);
	BorderLayout				jFolderHeaderBorderLayout	= new BorderLayout();
	JLabel						jFolderHeaderLabel	= new JLabel(Messages.resources.getMessage("FOLDERS"));

	protected JTreeExplorer		jFolderTreeExplorer = null;
	JIxdariaScrollPane			jFileTableScrollPane	= new JIxdariaScrollPane();
	JIxdariaTable					jFileTable			= new JIxdariaTable();
	ColumnTableModel			fileTableModel		= new ColumnTableModel(columnNames);

	JPanel						jPageCtrlPanel			= new JPanel();
	BorderLayout				jPageCtrlBorderLayout	= new BorderLayout(8, 0);

	JPanel						jExplorerCtrlPanel			= new JPanel();
	BorderLayout				jExplorerCtrlBorderLayout	= new BorderLayout(8, 0);

	JPanel						jItemNumCtrlPanel		= new JPanel();
	BoxLayout					jItemNumCtrlBoxLayout	= new BoxLayout(jItemNumCtrlPanel,
			BoxLayout.X_AXIS);
	JIxdariaLabel					jItemNumLabel			= new JIxdariaLabel(new StringBuffer().append(Messages.resources.getMessage("ITEMS_PER_PAGE")).append(" :")
			.toString());
	JIxdariaComboBox				jItemNumComboBox		= new JIxdariaComboBox();

	JPanel						jPageNumCtrlPanel		= new JPanel();
	BoxLayout					jPageNumCtrlBoxLayout	= new BoxLayout(jPageNumCtrlPanel,
			BoxLayout.X_AXIS);

	JIxdariaLabel					jPageNumLabel			= new JIxdariaLabel(new StringBuffer().append(Messages.resources.getMessage("PAGE")).append(" :")
			.toString());
	JIxdariaComboBox				jPageNumComboBox		= new JIxdariaComboBox();

	/**
	 * The order of setup calls is required. buildLayout creates the tree explorer and sets the
	 * table model, which configureTable needs for its three columns and addListeners needs for the
	 * tree listener. An exception is only printed, which leaves the panel partly built.
	 */
	public JFileExplorer(boolean showFiles)
	{
		this.showFiles = showFiles;

		try
		{
			buildLayout();

			configureTable();

			addListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildLayout()
	{
		// Created here rather than at the field so it sees the showFiles value that the
		// constructor has just stored; field initializers run before the constructor body.
		jFolderTreeExplorer = new JFileTreeExplorer(showFiles);

		//tree
		jFolderPanel.setLayout(jFolderBorderLayout);
		this.setLayout(thisBorderLayout);
		jPageCtrlPanel.setLayout(jPageCtrlBorderLayout);
		jExplorerCtrlPanel.setLayout(jExplorerCtrlBorderLayout);
		jItemNumCtrlPanel.setLayout(jItemNumCtrlBoxLayout);
		jPageNumCtrlPanel.setLayout(jPageNumCtrlBoxLayout);
		jItemNumLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		jPageNumLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

		jPageCtrlPanel.setOpaque(false);
		jExplorerCtrlPanel.setOpaque(false);
		jItemNumCtrlPanel.setOpaque(false);
		jPageNumCtrlPanel.setOpaque(false);

		jFolderHeaderPanel.setLayout(jFolderHeaderBorderLayout);

		jFileTableScrollPane.getViewport().setBackground(Color.white);
		jFileTableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jFolderTreeExplorer.setBorder(null);
		jExplorerSplitPane.setDividerSize(1);

		jFolderHeaderPanel.setBorder(foldersHeaderBorder);
		jFolderHeaderLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		this.setOpaque(false);

		jFileTable.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		// The model must be set before configureTable, which looks up columns 0 to 2 in the column
		// model.
		jFileTable.setModel(fileTableModel);
		jFileTable.setRowHeight(17);
		jFileTable.setShowHorizontalLines(false);

		//[Main]
		//[+]jExplorerSplitPane
		//[+] []jPageCtrlPanel West
		//[] []jPageNumCtrlPanel East

		this.add(jExplorerCtrlPanel, BorderLayout.SOUTH);
		jExplorerCtrlPanel.add(jPageCtrlPanel, BorderLayout.EAST);
		jPageCtrlPanel.add(jItemNumCtrlPanel, BorderLayout.WEST);
		jItemNumCtrlPanel.add(jItemNumLabel);
		jItemNumCtrlPanel.add(jItemNumComboBox);

		this.add(jExplorerSplitPane, BorderLayout.CENTER);

		jPageNumCtrlPanel.add(jPageNumLabel);
		jPageNumCtrlPanel.add(jPageNumComboBox);
		jPageCtrlPanel.add(jPageNumCtrlPanel, BorderLayout.EAST);

		//[FolderPanel]
		//[+] l-Border-jFolderHeader North
		//[] jFolderTreeExplorer Center

		jFolderHeaderPanel.add(jFolderHeaderLabel, BorderLayout.WEST);
		jFolderPanel.add(jFolderHeaderPanel, BorderLayout.NORTH);
		
		// The file table goes on the right and the folder panel with its header and tree on the
		// left, with the divider starting 200 pixels in.
		jExplorerSplitPane.add(jFileTableScrollPane, JIxdariaSplitPane.RIGHT);
		jFileTableScrollPane.getViewport().add(jFileTable);

		jExplorerSplitPane.add(jFolderPanel, JIxdariaSplitPane.LEFT);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		jExplorerSplitPane.setDividerLocation(200);

	}

	private void configureTable()
	{
		jFolderHeaderPanel.setHeaderHeight(18);
		// Selecting index 0 (50 items) happens before addListeners, so no item listener is
		// attached yet to react to it.
		jItemNumComboBox.setModel(new DefaultComboBoxModel<>(pageSizes));
		jItemNumComboBox.setSelectedIndex(0);
		jFileTableScrollPane.getViewport().setBackground(Color.white);
		jFileTable.getColumnModel().getColumn(0).setPreferredWidth(294);
		jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
		jFileTable.getColumnModel().getColumn(2).setPreferredWidth(160);
		jFileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jFileTable.setCellRenderer(new FileExplorerTableCellRenderer());

	}

	private void addListeners()
	{
		jFileTable.addMouseListener(new FileExplorerMouseListener(this));
		jItemNumComboBox.addItemListener(new FileExplorerFirstItemListener(this));
		jPageNumComboBox.addItemListener(new FileExplorerSecondItemListener(this));
		jFolderTreeExplorer.addNodeSelectionListener(treeListener);
	}

	/**
	 * Scans only the direct children of parent and matches by equals on the user objects, skipping
	 * children that are not ExplorerNode2. Returns null when none match.
	 */
	protected ExplorerNode2 findChildNode(ExplorerNode2 target, ExplorerNode2 parent)
	{
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++)
		{
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ExplorerNode2)
			{
				ExplorerNode2 explorerNode = (ExplorerNode2) child;
				if (explorerNode.getUserObject().equals(target.getUserObject()))
				{
					return explorerNode;
				}
			}
		}
		return null;
	}
	
	/**
	 * Responds to mouse clicks in the name column of the file table.
	 * <br>&nbsp;&nbsp;Click in checkbox area opens the item;
	 * <br>&nbsp;&nbsp;double-click selects the matching folder in the tree or follows a symbolic link.
	 * 
	 * @param event MouseEvent causing this event
	 */
	private void handleTableClick(MouseEvent event)
	{
		// Takes the item from the table's selected cell rather than the event location, and reacts
		// only when that cell is in the name column.
		int col = jFileTable.getSelectedColumn();
		if (col != 0)
			return;

		int row = jFileTable.getSelectedRow();
		Object data = jFileTable.getModel().getValueAt(row, col);
		if ( ! (data instanceof ExplorerNode2))
		{
			return;
		}
		
		ExplorerNode2 item = (ExplorerNode2)data;
		
		// The x coordinate splits the name cell: pixels 0 to 2 are ignored, 3 to 12 act as the
		// check box, and anything wider is the name. For example, x = 8 toggles the item, and a
		// double-click at x = 40 navigates.
		if (event.getX() < 3)
			return;
		
		//handle user clicks in checkbox area
		if (event.getX() <= 12)
		{
			if ( ! item.getVisible() || !item.getLeafEnabled())
				return;
				
			// The renderer greys out accessible items, so a click on one shows the cannot-change
			// message instead of toggling it.
			if (item.isAccessible())
				Dialogs.showMessage(getTopLevelAncestor(), JTreeExplorer.cannotChangeSelectionMsg);
			else
			{
				// After toggling, the table and the tree are both refreshed so their check marks
				// agree.
				item.toggleSelection();
				refreshTable();
				jFolderTreeExplorer.repaintTree();
			}
			return;
		}
		
		//handle user double-click in item name area
		else
		{
			if (event.getClickCount() > 1)
			{
				if (item.isFolder())
				{
					// A folder that resolveLink handles needs no further work here.
					if (jFolderTreeExplorer.resolveLink(item))
						return;
					
					//retrieve the folder currently selected in the tree
					Object parentNodeObject 
						= jFolderTreeExplorer.jExplorerTree.getSelectionPath()
							.getLastPathComponent();
					// The folder selected in the tree is taken as the parent of the table's items;
					// the matching child is then searched among its direct children only.
					if ( ! (parentNodeObject instanceof ExplorerNode2))
						return;
					
					ExplorerNode2 parentNode = (ExplorerNode2)parentNodeObject;
					
					//expand the parent node
					jFolderTreeExplorer.jExplorerTree.expandPath(new TreePath(parentNode.getPath()));
					
					//now search tree to select matching node for this item
					ExplorerNode2 explorerNode = findChildNode(item, parentNode);
					if (explorerNode != null)
					{
						TreePath treePath = new TreePath(explorerNode.getPath());
						jFolderTreeExplorer.jExplorerTree.setSelectionPath(treePath);
						jFolderTreeExplorer.jExplorerTree.scrollPathToVisible(treePath);
					}
				}
				
				//handle symbolic link
				else
				{
					// For a non-folder item, only a symbolic link whose target is a directory
					// causes the tree to jump to that target path. Plain files and links to files
					// do nothing.
					Object data2 = item.getUserObject();
					if (data2 instanceof File)
					{
						File f = (File)data2;
						
						NativeFile x = FileOps.getNativeFile(f.getPath(), false);
				
						if (x != null)
						{
							if (x.isLink())
							{
								String canon = x.linkTarget;
								f = new File(canon);
								if (FileOps.isDirectory(f))
								{
									jFolderTreeExplorer.selectPath(canon);
									return;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The page count depends on the page size, so the whole page list is rebuilt.
	 */
	protected void onItemNumChanged(ItemEvent event)
	{
		updatePages();
	}
	
	/**
	 * Only the rows change here; the page list stays as it is.
	 */
	protected void onPageNumChanged(ItemEvent event)
	{
		showCurrentPage();
	}
	
	protected void refreshView()
	{
		refreshTable();
		
	}
	
	/**
	 * The node the tree selected; the explorers' tree callbacks show it through here.
	 */
	protected void onNodeSelected(ExplorerNode2 node)
	{
		setNode(node);
	}

	protected void setNode(ExplorerNode2 node)
	{
		this.node = node;
		updatePages();
	}
	
	public void refreshTable()
{
		fileTableModel.fireTableDataChanged();
}

	/**
	 * Falls back to the first page size (50) when the selection is not a PageSizeOption, for
	 * example when it is null.
	 */
	protected int getItemsPerPage()
	{
		Object obj = jItemNumComboBox.getSelectedItem();
		if (obj instanceof PageSizeOption)
			return ((PageSizeOption)obj).getValue();
		else
			return pageSizes[0].getValue();
	}
	
	/**
	 * Page combo entries reuse PageSizeOption to hold a 1-based page number. The "-" placeholder
	 * carries -1, and -1 is also returned when nothing usable is selected.
	 */
	protected int getCurrentPage()
	{
		Object obj = jPageNumComboBox.getSelectedItem();
		if (! (obj instanceof PageSizeOption))
			return -1;
		
		return ((PageSizeOption)obj).getValue();
	}
	
	/**
	 * collectNodes is called with skip 0 and the page size; it fills the first page and its return
	 * value is used as the total item count. The page count is rounded up: 230 items at 100 per
	 * page gives 2 full pages plus a remainder of 30, so 3 entries labelled "1 / 3" to "3 / 3".
	 * When there are no items, or no node, a single "-" entry with value -1 is added.
	 */
	protected void updatePages()
	{
		comboListenersEnabled = false;
		
		int pageSize = getItemsPerPage();
		int itemCount = 0;
		Vector strapline = new Vector();
		if (node != null)
			itemCount = node.collectNodes(strapline, 0, pageSize);
		
		jPageNumComboBox.removeAllItems();
		if (itemCount > 0)
		{
			int pageCount = itemCount / pageSize;
			if ((itemCount % pageSize) > 0)
				pageCount++;
			
			String pageCountStr = Integer.toString(pageCount);
			for (int i = 1; i <= pageCount; i++)
				jPageNumComboBox.addItem(new PageSizeOption(i, 
						new StringBuffer(Integer.toString(i))
							.append(" / ").append(pageCountStr)
							.toString()));
		}
		else
			jPageNumComboBox.addItem(new PageSizeOption(-1, "-"));
		
		comboListenersEnabled = true;	
		
		// The table always shows the first page after a rebuild, whatever page was shown before.
		fileTableModel.setRows(strapline);
	}
	
	protected void showCurrentPage()
	{
		if (node == null)
			return;
			
		int pageSize = getItemsPerPage();
		// Converts the 1-based page to an offset; for example, page 3 at 50 per page skips 100
		// items.
		int skipItems = (getCurrentPage() - 1) * pageSize;
		Vector strapline = new Vector();
		
		node.collectNodes(strapline, skipItems, pageSize);
		
		fileTableModel.setRows(strapline);
	}
	
	/**
	 * Only the tree receives the new source; the table keeps its current rows until a node is set.
	 */
	public void setTreeSource(BackupSet backupSet)
	{
		jFolderTreeExplorer.setBackupSet(backupSet);
	}

	/**
	 * Static entry point so that other classes in this package can reach the private click
	 * handler.
	 */
	static void dispatchTableClick(JFileExplorer explorer, MouseEvent event)
	{
		explorer.handleTableClick(event);
	}

	/**
	 * A single renderer instance draws every cell, so each call resets each property it uses on
	 * the shared components.
	 */
	public static class FileExplorerTableCellRenderer extends ExplorerTreeCellRenderer implements TableCellRenderer 
	{

		/**
		 * Turned on when the named system property equals "true", ignoring case; it prints trace
		 * lines to standard output.
		 */
		public static final boolean debug = "true".equalsIgnoreCase(System
				.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileExplorer.FileExplorerTableCellRenderer.debug"));

		/**
		 * A 16-pixel spacer shown in place of the check box when the box is hidden, so that names
		 * stay aligned.
		 */
		Component dummyCheck = Box.createHorizontalStrut(16);
		JIxdariaLabel jTextOnlyLabel = new JIxdariaLabel("[Filename]");

		public FileExplorerTableCellRenderer()
		{
			try
			{
				initLayout();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void initLayout()
		{
			jComponentPanel.add(dummyCheck, "West");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) 
		{
			JComponent c = null;

			if (debug)
				System.out.println(new StringBuffer("[info")
						.append("][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] ")
						.append(value == null ? "null" : value.toString()).toString());

			if (value instanceof ExplorerNode2)
			{
				if (debug)
					System.out.println(new StringBuffer("[info")
						.append("][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] ")
						.append("instanceof ExplorerTreeNode").toString());

				ExplorerNode2 node = (ExplorerNode2) value;
				Font f = (table == null) ? FontDefaults.defaultFont : table.getFont();
				// Column 0 draws the full check box, icon and name cell, while columns 1 and 2
				// reuse the plain text label. Any other column or value falls through to a blank
				// label.
				if (column == 0)
					c = updateCell(node, f, hasFocus);
				else if (column == 1)
					c = createSizeLabel(node, f);
				else if (column == 2)
					c = createDateLabel(node, f);
			}

			if (c == null)
			{
				// Text and tooltip are cleared because the same label may still hold the last size
				// or date it showed.
				jTextOnlyLabel.setText("");
				jTextOnlyLabel.setToolTipText("");
				c = jTextOnlyLabel;
			}

			return c;
		}

		/**
		 * The boolean passed in is the cell's focus flag from getTableCellRendererComponent, and
		 * it is stored into selected.
		 */
		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font f, boolean fIsSelected)
		{
			f = (f == null) ? FontDefaults.defaultFont : f;

			// get node name
			String text = getDisplayName(node);
			String toolTip = getItemTooltip(node) ;
			Icon icon = (node == null) ? defaultFileIcon : node.getIcon();
			boolean isDisabled = isGrayedOut(node);
			boolean isDisallowedBySelection = isUnavailable(node);

			boolean isvisible = node == null? false : node.getVisible();
			boolean isCheckEnabled = node == null? false : node.getLeafEnabled();
			int treeCheckState	= node == null? 0 : node.getState();

			// check box state
			if (isvisible)
			{
				dummyCheck.setVisible(false);
				jItemCheckBox.setVisible(true);
				jItemCheckBox.setState(treeCheckState);
				jItemCheckBox.setEnabled( ! isDisallowedBySelection && isCheckEnabled);
			}
			else
			{
				dummyCheck.setVisible(true);
				jItemCheckBox.setVisible(false);
			}

			jIconLabel.setIcon(icon);
			jIconLabel.setEnabled( ! isDisabled );
			// When the custom flag is on, a new disabled icon is built from the current icon on
			// each call.
			if (AppConfig.customDisabledIcons && isDisabled)
				jIconLabel.setDisabledIcon(new DisabledIcon(icon));

			jTextLabel.setFont(f);
			jTextLabel.setText(text);
			setToolTipText(toolTip);
			jTextLabel.setEnabled( ! isDisabled );

			selected = fIsSelected;

			// The colour is set on every call because the label is reused. DirectoryAwareFile
			// entries are drawn red and all others black.
			if (node != null && node.getUserObject() instanceof DirectoryAwareFile)
				jTextLabel.setForeground(Color.RED);
			else
				jTextLabel.setForeground(Color.BLACK);
			return this;
		}

		protected String getDisplayName(ExplorerNode2 node)
		{
			return (node == null ? "[Filename]" : node.toString());
		}

		/**
		 * For a File that is a symbolic link, the canonical target is appended to the name, giving
		 * for example "docs -> /data/docs".
		 */
		protected String getItemTooltip(ExplorerNode2 node)
		{
			String text = getDisplayName(node);

			Object obj = node.getUserObject();

			if (obj instanceof File)
			{
				File f = (File)obj;

				if (FileOps.isSymbolicLink(f))
				{
					NativeFile x = FileOps.getNativeFile(f.getPath(), false);
					text = new StringBuffer(text).append(" -> ").append(x.getCanonicalPath()).toString();
				}
			}

			return text;
		}

		protected boolean isGrayedOut(ExplorerNode2 node)
		{
			return isDisabled(node);
		}

		protected boolean isUnavailable(ExplorerNode2 node)
		{
			return isDisabled(node);
		}

		/**
		 * Both greying out and check box availability come from isAccessible here; subclasses can
		 * override isGrayedOut or isUnavailable separately.
		 */
		protected boolean isDisabled(ExplorerNode2 node)
		{
			return (node == null? false : (node.isAccessible()));
		}

		protected JLabel createSizeLabel(ExplorerNode2 node, Font f) 
		{
			f = (f == null) ? FontDefaults.defaultFont : f;
			String sizeText = getSizeText(node);
			jTextOnlyLabel.setFont(f);
			jTextOnlyLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			jTextOnlyLabel.setText(sizeText);

			// An empty size is turned into a null tooltip, so Swing shows no tooltip for that
			// cell.
			if ("".equals(sizeText))
				sizeText = null;
			jTextOnlyLabel.setToolTipText(sizeText);

			return jTextOnlyLabel;
		}

		protected String getSizeText(ExplorerNode2 node) 
		{
			String sizeText = "";
			// Folder nodes and DirectoryAwareFile entries show no size. Only File
			// user objects get a size, read from File.length().
			if (node != null && ! node.isFolder()) 
			{
				if (node.getUserObject() instanceof DirectoryAwareFile)
					return "";

				Object userObject = node.getUserObject();
				if (userObject != null && userObject instanceof File) 
				{
					File sysFile = (File) userObject;
					long lenBytes = sysFile.length();
					// Debug output compares File.length with the sizes reported by the native
					// file; any failure while reading them is swallowed.
					if (debug) 
					{
						System.out.println(new StringBuffer("[info")
								.append("][JFileExplorer.FileExplorerTableCellRenderer.")
								.append("getSize] File.length(): ").append(lenBytes).toString());
						try 
						{
							NativeFile nativeFile = FileOps.getNativeFile(sysFile.getCanonicalPath(), true);
							System.out
									.println(new StringBuffer("[info")
											.append("][JFileExplorer.FileExplorerTableCellRenderer.")
											.append("getSize] NativeFile.getActualFileSize(): ")
											.append(nativeFile.getActualFileSize()).toString());
							System.out
									.println(new StringBuffer("[info")
											.append("][JFileExplorer.FileExplorerTableCellRenderer.")
											.append("getSize] NativeFile.getSize(): ")
											.append(nativeFile.getSize()).toString());

						}
						catch (Throwable th) 
						{								
						}
					}
					sizeText = SizeFormatter.toSizeString(lenBytes);
					if (debug) 
					{
						System.out.println(new StringBuffer("[info")
										.append("][JFileExplorer.FileExplorerTableCellRenderer.")
										.append("getSize] StringFormatUtil.toSizeString(): ")
										.append(sizeText).toString());
					}
				}
			}
			return sizeText;
		}

		protected JLabel createDateLabel(ExplorerNode2 node, Font f) 
		{
			f = (f == null) ? FontDefaults.defaultFont : f;
			String dateText = getDateText(node);
			jTextOnlyLabel.setFont(f);
			// Alignment is set on every call because the size column leaves the shared label
			// right-aligned.
			jTextOnlyLabel.setHorizontalAlignment(SwingConstants.CENTER);
			jTextOnlyLabel.setText(dateText);
			if ("".equals(dateText))
				dateText = null;
			jTextOnlyLabel.setToolTipText(dateText);
			return jTextOnlyLabel;
		}

		/**
		 * Returns "" for folders and for user objects that are not a File. Otherwise it formats
		 * the last-modified time from IconFactory using the locale from FontDefaults.
		 */
		protected String getDateText(ExplorerNode2 node) 
		{
			String sizeText = "";
			if (node != null && !node.isFolder()) 
			{
				Object userObject = node.getUserObject();
				if (userObject != null && userObject instanceof File) 
				{
					File sysFile = (File) userObject;
					long modifyDateTime = IconFactory.getLastModified(sysFile);

					if (debug) 
					{
						System.out.println(new StringBuffer("[info")
								.append("][JFileExplorer.FileExplorerTableCellRenderer.")
								.append("getDateModified] SystemFile.getLastModified(): ")
								.append(modifyDateTime).toString());
					}

					sizeText = DateFormatter.format(new Date(modifyDateTime),
							FontDefaults.getLocale());

					if (debug) 
					{
						System.out.println(new StringBuffer("[info")
										.append("][JFileExplorer.FileExplorerTableCellRenderer.")
										.append("getDateModified] DateUtil.DateToString(): ")
										.append(sizeText).toString());
					}
				}
			}
			return sizeText;
		}
	}
}
