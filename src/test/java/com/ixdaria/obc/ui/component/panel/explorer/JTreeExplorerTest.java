package com.ixdaria.obc.ui.component.panel.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.encryptedio.BackupSet;

/**
 * A click on a folder's check box in the file source tree changes what the set backs up: a folder
 * below a selected one is left out, and a second click takes it back in.
 */
class JTreeExplorerTest
{
	@TempDir
	File data;

	@Test
	void aClickLeavesAFolderOutOfTheSetAndASecondTakesItBackIn() throws Exception
	{
		File sub = new File(data, "sub");
		sub.mkdir();
		BackupSet set = new BackupSet(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BACKUP_SET"));
		set.setIncludedSources(new ArrayList(Arrays.asList(new String[] { data.getPath() })));
		JFileTreeExplorer explorer = new JFileTreeExplorer(true);
		explorer.setBackupSet(set);
		ExplorerNode2 node = explorer.findNodeByPath(explorer.rootTreeNode, sub.getPath());
		assertEquals(1, node.getSelectionState());

		explorer.openNode(node);
		assertEquals(0, node.getSelectionState());
		assertEquals(Arrays.asList(new String[] { sub.getPath() }), set.getDeselectedSources());

		explorer.openNode(node);
		assertEquals(1, node.getSelectionState());
		assertEquals(0, set.getDeselectedSources().size());
	}
}
