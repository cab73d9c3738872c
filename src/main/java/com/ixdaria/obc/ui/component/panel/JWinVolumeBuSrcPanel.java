package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Backup source panel for ShadowProtect bare metal backup sets: the machine's volumes, each
 * checked when the backup set selects it. A click on a volume toggles it.
 */
public class JWinVolumeBuSrcPanel extends JBuSrcPanel
{
	BorderLayout thisBorderLayout = new BorderLayout();
	JList jVolumeList = new JList(File.listRoots());
	JScrollPane jVolumeScrollPane = new JScrollPane(jVolumeList);

	public JWinVolumeBuSrcPanel(BackupSet aBackupSet, boolean isNewBackupSet)
	{
		newBackupSet = isNewBackupSet;

		this.setLayout(thisBorderLayout);
		this.setOpaque(false);
		this.add(jVolumeScrollPane, BorderLayout.CENTER);
		jVolumeList.setCellRenderer(new ListCellRenderer()
		{
			JCheckBox jVolumeCheckBox = new JCheckBox();

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				String path = ((File) value).getPath();
				jVolumeCheckBox.setText(path);
				jVolumeCheckBox.setSelected(backupSet != null && backupSet.isSelected(path));
				jVolumeCheckBox.setEnabled(list.isEnabled());
				return jVolumeCheckBox;
			}
		});
		jVolumeList.addMouseListener(new VolumeMouseAdapter(this));

		setBackupSet(aBackupSet);
	}

	public void reload()
	{
		jVolumeList.repaint();
	}

	/**
	 * Toggles the volume under the mouse in the backup set; a click below the last volume does
	 * nothing.
	 */
	static void handleMouseClicked(JWinVolumeBuSrcPanel panel, MouseEvent e)
	{
		int index = panel.jVolumeList.locationToIndex(e.getPoint());
		if (index < 0 || panel.backupSet == null || !panel.jVolumeList.isEnabled()
			|| !panel.jVolumeList.getCellBounds(index, index).contains(e.getPoint()))
		{
			return;
		}

		File volume = (File) panel.jVolumeList.getModel().getElementAt(index);
		panel.backupSet.toggleSelection(volume.getPath());
		panel.reload();
	}
}
