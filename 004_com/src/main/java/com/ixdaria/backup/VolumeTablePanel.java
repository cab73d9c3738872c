/*
 * Lists the machine's volumes in a single-selection table with volume, total size and used
 * columns. Assigning a backup set reloads the list. A mouse listener routes clicks through
 * dispatchColumnClick to handleColumnClick, which calls openFile to add the volume's path to the
 * set and then refreshes the table.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.WindowsUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ListSelectionModel;

public class VolumeTablePanel
	extends BackupSourcePanel
{
	/**
	 * Must be declared before tableModel, because field initialisers run in textual order and the
	 * model is built from this array.
	 */
	protected String[] columnNames =
	{
		UiResources.res.getMessage("VOLUME"),
		UiResources.res.getMessage("TOTAL_SIZE"),
		UiResources.res.getMessage("USED")};

	ColoredLineBorder border = new ColoredLineBorder(ColorUtil.parseHex("ADADAD"));
	BorderLayout layout = new BorderLayout();
	StyledScrollPane scrollPane = new StyledScrollPane();

	FileTable table = new FileTable();
	ListTableModel tableModel = new ListTableModel(columnNames);

	protected VolumeTablePanel()
	{
		initialize();
	}

	private void initialize()
	{
		try
		{
			setupTable();
			setupColumns();
			addMouseHandler();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void setupTable()
	{
		setLayout(layout);
		setBorder(border);
		setOpaque(false);

		table.setFont(new Font("Dialog", 0, 12));
		table.setModel(tableModel);
		table.setRowHeight(17);
		table.setShowHorizontalLines(false);

		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		scrollPane.getViewport().add(table);

		add(scrollPane, BorderLayout.CENTER);
	}

	private final void setupColumns()
	{
		// Indexes 0 to 2 rely on columnNames having exactly three entries.
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setPreferredWidth(60);
		table.getColumnModel().getColumn(2).setPreferredWidth(60);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setNodeRenderer(new TableSizeRenderer());
	}

	public final void refreshTable()
	{
		tableModel.fireTableDataChanged();
	}

	/**
	 * Adds the file's path to the backup set and returns true, so the caller refreshes. A subclass
	 * may override this to return false and skip the refresh.
	 */
	protected boolean openFile(File f)
	{
		backupSet.backupPath(f.getPath());

		return true;
	}

	private final void handleColumnClick(MouseEvent evt)
	{
		int cc = table.getSelectedColumn();

		// Only the volume column reacts to clicks.
		if (cc != 0) return;

		int rr = table.getSelectedRow();

		Object value = table.getModel().getValueAt(rr, cc);

		if (!(value instanceof BaseTreeNode)) return;

		// The click's x must lie from 3 to 12 inclusive in table coordinates. A click at x 20 on
		// the leftmost volume column is ignored.
		if ((evt.getX() < 3) || (evt.getX() > 12)) return;

		BaseTreeNode baseNode = (BaseTreeNode) value;

		Object obj = baseNode.getUserObject();

		if (!(obj instanceof File)) return;

		File f = (File) obj;

		boolean display = openFile(f);

		if (!display) return;

		refreshTable();
	}

	private final void addMouseHandler()
	{
		table.addMouseListener(new MouseClickAdapter(this));
	}

	protected void loadVolumeList()
	{
		WindowsUtil mw = FontDefaults.getWindowsUtil();

		File[] roots = DriveTree.getSystemRoots();
		Vector children = new Vector();

		// Without a Windows helper, the roots are narrowed by FileIcons.filterByType. A null or
		// empty result leaves the list empty.
		if (mw == null)
		{
			roots = FileIcons.filterByType(roots);

			if ((roots != null) && (roots.length > 0))
			{
				for (int i = 0; i < roots.length; i++)
				{
					Icon icon = FileIcons.getFileIconOrRoot(roots[i]);
					FileNode filenode = new FileNode(roots[i],
					                                 backupSet,
					                                 icon,
					                                 FileIcons.getDisplayName(roots[i]),
					                                 true, true, false);
					children.add(filenode);
				}
			}
		}
		else
		{
			for (int i = 0; i < roots.length; i++)
			{
				int fsType = mw.getDriveType(roots[i].getPath());

				// With the helper, only roots whose getDriveType result is 2 or 3 are listed.
				if ((fsType == 3) ||
					(fsType == 2))
				{
					Icon icon = FileIcons.getFileIconOrRoot(roots[i]);
					FileNode filenode = new FileNode(roots[i],
					                                 backupSet,
					                                 icon,
					                                 FileIcons.getDisplayName(roots[i]),
					                                 true, true, false);
					children.add(filenode);
				}
			}
		}
		// The model's rows are replaced as a whole, even when the vector is empty.
		tableModel.setRows(children);
	}

	public final void setBackupSet(BackupSet set)
	{
		super.setBackupSet(set);
		loadVolumeList();
	}

	public final void refresh()
	{
	}

	static final void dispatchColumnClick(VolumeTablePanel panel, MouseEvent evt)
	{
		panel.handleColumnClick(evt);
	}
}
