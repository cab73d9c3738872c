/*
 * Shows the children of a VM tree node as a paged, three-column table (name, logical path, size),
 * with combo boxes for items per page and page number. The constructor builds and wires the Swing
 * components, then stores the backup context and the node. setNode and a page-size change call
 * reloadPages, which fills the first page, clones each VmTreeNode2 with the context and rebuilds
 * the page list; choosing a page calls loadPage instead. Clicks on the name column's icon area
 * expand a node, and the nested renderer draws each column, starting a background loader for sizes
 * when a node asks for one.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JIxdariaTable;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.backup.ColoredLineBorder;
import com.ixdaria.encryptedio.PageSizeOption;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.obc.ui.FontDefaults;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class JVMListExplorer extends JPanel
{
	/**
	 * One lock object shared by every instance of this panel, handed to package classes through
	 * getLock.
	 */
	private static Object lock = new Object();
	
	/**
	 * Resolved once when the class loads; this order fixes the column indexes used by
	 * configureTable and the renderer switch: 0 name, 1 logical path, 2 size.
	 */
	protected static String[] columnNames =
	{
	    Messages.bundle.getMessage("NAME"),
	    Messages.bundle.getMessage("LOGICAL_PATH"),
	    Messages.bundle.getMessage("SIZE")
	};

	/**
	 * Choices for the items-per-page combo; the first entry, 50, is the initial selection and the
	 * fallback in getPageSize.
	 */
	protected PageSizeOption[] pageSizes =
	{
	    new PageSizeOption(50),
	    new PageSizeOption(100),
	    new PageSizeOption(200),
	    new PageSizeOption(500),
	    new PageSizeOption(1000)
	};

	protected Color explorerBorderColor = com.ixdaria.afc.util.ColorUtil.fromHex("B1B1B1");
	protected boolean loading = true;

	/**
	 * The node whose children fill the table; null leaves the table empty and makes loadPage do
	 * nothing.
	 */
	protected ExplorerNode2 node = null;
	BackupSet context = null;

	BorderLayout thisBorderLayout = new BorderLayout(0, 4);
	JIxdariaScrollPane jFileTableScrollPane = new JIxdariaScrollPane();
	JIxdariaTable jFileTable = new JIxdariaTable();
	ColumnTableModel fileTableModel = new ColumnTableModel(columnNames);

	protected Color borderColor = com.ixdaria.afc.util.ColorUtil.fromHex("CECECE");
	ColoredLineBorder fileTableBorder = new ColoredLineBorder(borderColor, 1);

	JPanel jPageCtrlPanel = new JPanel();
	BorderLayout jPageCtrlBorderLayout = new BorderLayout(8, 0);

	JPanel jExplorerCtrlPanel = new JPanel();
	BorderLayout jExplorerCtrlBorderLayout = new BorderLayout(8, 0);

	JPanel jItemNumCtrlPanel = new JPanel();
	BoxLayout jItemNumCtrlBoxLayout = new BoxLayout(jItemNumCtrlPanel, BoxLayout.X_AXIS);
	JIxdariaLabel jItemNumLabel = new JIxdariaLabel(Messages.bundle.getMessage("ITEMS_PER_PAGE") + " :"); 
	JIxdariaComboBox jItemNumComboBox = new JIxdariaComboBox();

	JPanel jPageNumCtrlPanel = new JPanel();
	BoxLayout jPageNumCtrlBoxLayout = new BoxLayout(jPageNumCtrlPanel,BoxLayout.X_AXIS);
	JIxdariaLabel jPageNumLabel = new JIxdariaLabel(Messages.bundle.getMessage("PAGE") + " :");
	JIxdariaComboBox jPageNumComboBox = new JIxdariaComboBox();

	/**
	 * Setup errors are printed and do not stop construction. The context is set before the node
	 * because setNode runs reloadPages, which clones each child with the current context.
	 */
	public JVMListExplorer(BackupSet context, VmTreeNode2 node)
	{
		try
		{
			buildLayout();
			configureTable();
			addListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setContext(context);
		setNode(node);
	}

	/**
	 * add and configure components
	 * 添加并组装组件
     */
    private void buildLayout()
    {
		//configure components 配置组件
		setLayout(thisBorderLayout);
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
		jFileTableScrollPane.getViewport().setBackground(Color.white);
		jFileTableScrollPane.setBorder(fileTableBorder);
		setOpaque(false);
		jFileTable.setFont(new Font("Dialog", Font.PLAIN, 12));
		jFileTable.setModel(fileTableModel);
		jFileTable.setRowHeight(17);
		jFileTable.setShowHorizontalLines(false);
		
		//add components 添加组件
		add(jExplorerCtrlPanel, BorderLayout.SOUTH);
		jExplorerCtrlPanel.add(jPageCtrlPanel, BorderLayout.EAST);
		jPageCtrlPanel.add(jItemNumCtrlPanel, BorderLayout.WEST);
		jItemNumCtrlPanel.add(jItemNumLabel, null);
		jItemNumCtrlPanel.add(jItemNumComboBox, null);
		add(jFileTableScrollPane, BorderLayout.CENTER);
		jPageNumCtrlPanel.add(jPageNumLabel, null);
		jPageNumCtrlPanel.add(jPageNumComboBox, null);
		jPageCtrlPanel.add(jPageNumCtrlPanel, BorderLayout.EAST);
		jFileTableScrollPane.getViewport().add(jFileTable, null);
	}

	/**
	 * configure Table 配置Table
     */
    private void configureTable()
    {
		// This runs before addListeners, so selecting index 0 sets the initial page size without
		// triggering onItemNumChanged.
		jItemNumComboBox.setModel(new DefaultComboBoxModel(pageSizes));
		jItemNumComboBox.setSelectedIndex(0);

		jFileTableScrollPane.getViewport().setBackground(Color.white);
		
		jFileTable.getColumnModel().getColumn(0).setPreferredWidth(160);           //NAME
		jFileTable.getColumnModel().getColumn(1).setPreferredWidth(350);		   //LOGICAL_PATH
		jFileTable.getColumnModel().getColumn(2).setPreferredWidth(50);            //SIZE
		
		jFileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		//set cell renderer 设置cell renderer
		jFileTable.setCellRenderer(new VMwareExplorerTableCellRenderer(this));
		
		borderColor = com.ixdaria.afc.util.ColorUtil.fromHex("CECECE");
		fileTableBorder.setLineColor(borderColor);
    }

	/**
	 * add Listeners 添加监听
     */
    private void addListeners()
    {
		jFileTable.addMouseListener(new ListMouseClickListener(this));    // click listener 选中监听
		jItemNumComboBox.addItemListener(new ItemSelectListener(this));   //选择每页大小监听
		jPageNumComboBox.addItemListener(new PageSelectListener(this)); // 选择页数监听
    }

    /**
     * Acts only on a click in column 0 whose cell holds an ExplorerNode2 and whose x position is
     * from 3 to 12 pixels inclusive; x = 2 or x = 15 is ignored.
     */
    private void handleMouseClick(MouseEvent event)
    {
    	int iCol = jFileTable.getSelectedColumn();
    	if ( iCol != 0 )
    	{
    		return;
    	} 
    	
    	int iRow = jFileTable.getSelectedRow();
    	Object value = jFileTable.getModel().getValueAt(iRow, iCol);
    	if ( !(value instanceof ExplorerNode2) )
    	{
    		return;
    	}
    	
    	ExplorerNode2 node = (ExplorerNode2)value;
		
		//If clicked the left margin 如果是点击的边界
		if ( event.getX() < 3 )
		{
			return;
		}
		
		//Only clicks on the icon area are handled 只处理Icon区域的点击
		if ( event.getX() > 12 )
		{
			return; 
		}
		
		// Hidden nodes and nodes with a disabled leaf are ignored, an accessible node only gets a
		// warning, and any other node expands its children before the table repaints.
		if (  !node.getVisible() || !node.getLeafEnabled()
    	   )
		{
			return;
		}
		else if ( node.isAccessible() )
		{
			Dialogs.showWarning(getTopLevelAncestor(), JTreeExplorer.cannotChangeSelectionMsg);
			return;
		}
		else 
		{
			node.expandChildren();
			refreshTable();
		}
				    
    }
    
	protected void onItemNumChanged(ItemEvent e)
	{
		reloadPages();
	}

	protected void onPageNumChanged(ItemEvent e)
	{
		loadPage();
	}

	protected void setNode(ExplorerNode2 node)
	{
		this.node = node;
		reloadPages();
	}

    protected void refreshTable() 
	{
		fileTableModel.fireTableDataChanged();
	}
	
	/**
	 * Returns the selected items-per-page value, or 50 when no PageSizeOption is selected.
	 */
	protected int getPageSize()
	{
		int num = pageSizes[0].getValue();

		Object obj = jItemNumComboBox.getSelectedItem();

		if(obj instanceof PageSizeOption )
		{
			PageSizeOption opt = (PageSizeOption)obj;
			num = opt.getValue();
		}

		return num;
	}

	/**
	 * Returns the 1-based page chosen, or -1 when nothing is selected or the '-' placeholder is
	 * chosen.
	 */
	protected int getPageNumber()
	{
		int num = -1;

		Object obj = jPageNumComboBox.getSelectedItem();

		if(obj instanceof PageSizeOption )
		{
			PageSizeOption opt = (PageSizeOption)obj;
			num = opt.getValue();
		}

		return num;
	}

	/**
	 * Fetches up to getPageSize() children for the first page plus the total child count; only a
	 * VmTreeNode2 node yields rows.
	 */
	protected void reloadPages()
	{
		loading = false;

		int num = getPageSize();
		int count = 0;
		Vector vec = new Vector();
		if(node != null && node instanceof VmTreeNode2 )
		{
			count = ((VmTreeNode2) node).fillChildren(vec, 0, num);
		}

		int cnt = vec.size();
		// Replaces each VmTreeNode2 in the page with a clone carrying the current backup context.
		for(int i = 0; i < cnt; i++)
		{
			Object o = vec.elementAt(i);
			if(o instanceof VmTreeNode2)
			{
				VmTreeNode2 node = (VmTreeNode2) o;
				Object node2 = node.cloneWithData(context);
				vec.setElementAt(node2, i);
			}
		}

		jPageNumComboBox.removeAllItems();

		// Page count is count / num rounded up: 230 children at 100 per page give 2 full pages
		// plus 30 left over, so 3 options labelled 1 / 3, 2 / 3 and 3 / 3.
		if(count > 0)
		{
			int pages = count / num;
			if((count % num) > 0)
			{
				pages++;
			}

			String str = Integer.toString(pages);

			for(int i = 1; i <= pages; i++)
			{
				PageSizeOption opt = new PageSizeOption(i, new StringBuffer().append(Integer.toString(i)).append(" / ").append(str).toString());
				jPageNumComboBox.addItem(opt);
			}
		}
		else
		{
			// With no children, the combo holds a single '-' entry whose value is -1.
			jPageNumComboBox.addItem(new PageSizeOption(-1, "-"));
		}
		
		loading = true;

		fileTableModel.setData(vec);
	}

	/**
	 * Page rows start at (page - 1) * size, so page 3 at 100 per page starts at child 200.
	 */
	protected void loadPage()
	{
		if(node == null)
		{
			return;
		}

		int num = getPageSize();
		int pageNum = getPageNumber() - 1;
		int base = pageNum * num;

		Vector vec = new Vector();
		node.collectNodes(vec, base, num);

		fileTableModel.setData(vec);
	}
	
	public BackupSet getContext() {
		return context;
	}

	public void setContext(BackupSet context) {
		this.context = context;
	}
	
	/**
	 * Package-level hook that forwards a table mouse event to the private click handler.
	 */
	static void dispatchMouseEvent(JVMListExplorer listExplorer, MouseEvent event)
	{
		listExplorer.handleMouseClick(event);
	}
	
	static Object getLock()
	{
		return lock;
	}

	/**
	 * The single jTextOnlyLabel is reused for path, size and blank cells, so each call fully
	 * resets the text, font, alignment and tooltip before returning it.
	 */
	static class VMwareExplorerTableCellRenderer extends ExplorerTreeCellRenderer implements TableCellRenderer {
		JIxdariaLabel jTextOnlyLabel = new JIxdariaLabel("[Filename]");
		private final JVMListExplorer listExplorer;

		VMwareExplorerTableCellRenderer(JVMListExplorer explorer) {
			super();
			listExplorer = explorer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JComponent cpt = null;
			if (value instanceof ExplorerNode2) {
				ExplorerNode2 node = (ExplorerNode2) value;
				Font f = (table == null) ? FontDefaults.defaultFont : table.getFont();

				switch (column) {
				case 0:
					cpt = updateCell(node, f, hasFocus);
					break;
				case 1:
					cpt = createTextLabel(f, getDisplayName(node));
					break;
				case 2:
					// When beginLoad() returns true, a VmInfoLoaderThread is started with this
					// panel, the node and the cell position, so VM details load on a separate
					// thread; the size shown now is whatever the node already holds.
					if (value instanceof VmTreeNode2) {
						VmTreeNode2 pathNode = (VmTreeNode2) value;
						if (pathNode.beginLoad()) {
							// load the VM details in the background
							VmInfoLoaderThread infoLoader = new VmInfoLoaderThread(listExplorer, pathNode, row, column);
							infoLoader.start();
						}
					}

					cpt = createSizeLabel(node, f);
					break;
				default:
					break;
				}
			}

			// Non-node values and other columns get the shared label with empty text and tooltip,
			// so content from an earlier cell is not shown.
			if (cpt == null) {
				jTextOnlyLabel.setText("");
				jTextOnlyLabel.setToolTipText("");

				cpt = jTextOnlyLabel;
			}

			return cpt;
		}

		/**
		 * After the inherited setup, text is red when the user object is a PathTreeNode or
		 * VmdkFileNode and black otherwise.
		 */
		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font f, boolean hasFocus) {
			super.updateCell(node, f, hasFocus);
			Object userObject = node == null ? null : node.getUserObject();

			if (((userObject != null) && (userObject instanceof PathTreeNode)) || (userObject instanceof VmdkFileNode)) {
				jTextLabel.setForeground(new Color(255, 0, 0));
			} else {
				jTextLabel.setForeground(Color.BLACK);
			}

			return this;
		}

		protected JLabel createTextLabel(Font f, String tip) {
			if (f == null) {
				f = FontDefaults.defaultFont;
			}

			jTextOnlyLabel.setFont(f);
			jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);

			jTextOnlyLabel.setText(tip);

			// An empty tooltip becomes null, so Swing shows no tooltip at all.
			if ("".equals(tip)) {
				tip = null;
			}

			jTextOnlyLabel.setToolTipText(tip);

			return jTextOnlyLabel;
		}

		protected JLabel createSizeLabel(ExplorerNode2 node, Font f) {
			if (f == null) {
				f = FontDefaults.defaultFont;
			}

			String text = getSizeText(node);

			jTextOnlyLabel.setFont(f);
			jTextOnlyLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			jTextOnlyLabel.setText(text);

			if ("".equals(text)) {
				text = null;
			}
			jTextOnlyLabel.setToolTipText(text);

			return jTextOnlyLabel;
		}

		/**
		 * Gives the vmx path of a GuestVm user object, and an empty string for anything else.
		 */
		protected String getDisplayName(ExplorerNode2 node) {
			Object userObject = node.getUserObject();
			String name = "";
			if ((userObject != null) && (userObject instanceof GuestVm)) {
				name = ((GuestVm) userObject).getVmxPath();
			}
			return name;
		}

		/**
		 * Zero or negative sizes and nodes that are not VmTreeNode2 give an empty string.
		 */
		protected String getSizeText(ExplorerNode2 node) {
			String sizeText = "";
			if (node instanceof VmTreeNode2) {
				long value = ((VmTreeNode2) node).getSize();

				if (value > 0) {
					sizeText = SizeFormatter.format(value, 0);
				}
			}

			return sizeText;
		}

	}
}
