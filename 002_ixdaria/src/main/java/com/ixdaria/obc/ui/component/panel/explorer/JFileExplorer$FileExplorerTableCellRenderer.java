package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.DisabledIcon;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.SizeFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.Date;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A single set of components is reused for every cell. Each call therefore has to set text,
 * tooltip, font and alignment again, or values from the previous cell carry over.
 */
public class JFileExplorer$FileExplorerTableCellRenderer extends ExplorerTreeCellRenderer implements TableCellRenderer 
{

	/**
	 * Read once at class load. When true, rendering details are printed to standard output.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileExplorer.FileExplorerTableCellRenderer.debug"));

	/**
	 * Takes the checkbox's place in the cell when the node's checkbox is hidden.
	 */
	Component dummyCheck = Box.createHorizontalStrut(16);
	JIxdariaLabel jTextOnlyLabel = new JIxdariaLabel("[Filename]");
	
	public JFileExplorer$FileExplorerTableCellRenderer()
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
			if (column == 0)
				c = updateCell(node, f, hasFocus);
			else if (column == 1)
				c = createSizeLabel(node, f);
			else if (column == 2)
				c = createDateLabel(node, f);
		}

		// Anything other than an ExplorerNode2 in columns 0 to 2 renders as an empty label, with
		// its text and tooltip cleared.
		if (c == null)
		{
			jTextOnlyLabel.setText("");
			jTextOnlyLabel.setToolTipText("");
			c = jTextOnlyLabel;
		}

		return c;
	}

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
		// A separately built disabled icon is used only when enabled in the application config.
		if (AppConfig.customDisabledIcons && isDisabled)
			jIconLabel.setDisabledIcon(new DisabledIcon(icon));

		jTextLabel.setFont(f);
		jTextLabel.setText(text);
		setToolTipText(toolTip);
		jTextLabel.setEnabled( ! isDisabled );
		
		selected = fIsSelected;
		
		// DirectoryAwareFile entries are drawn in red, and all others in black.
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
	
	protected String getItemTooltip(ExplorerNode2 node)
	{
		String text = getDisplayName(node);
		
		Object obj = node.getUserObject();
		
		if (obj instanceof File)
		{
			File f = (File)obj;
			
			// For symbolic links the tooltip gets " -> " followed by the resolved path.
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
		
		// An empty size becomes a null tooltip, which removes the tooltip instead of showing a
		// blank one.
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
				if (debug) 
				{
					System.out.println(new StringBuffer("[info")
							.append("][JFileExplorer.FileExplorerTableCellRenderer.")
							.append("getSize] File.length(): ").append(lenBytes).toString());
					// The extra native size readings are for diagnostics only, and any failure in
					// them is swallowed so rendering goes on.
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
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		jTextOnlyLabel.setText(dateText);
		if ("".equals(dateText))
			dateText = null;
		jTextOnlyLabel.setToolTipText(dateText);
		return jTextOnlyLabel;
	}

	protected String getDateText(ExplorerNode2 node) 
	{
		String sizeText = "";
		// As for sizes, only unchecked nodes with a File user object get a date, and the rest show
		// an empty string.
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
