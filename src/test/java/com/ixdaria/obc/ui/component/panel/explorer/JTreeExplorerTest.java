package com.ixdaria.obc.ui.component.panel.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.ixdaria.encryptedio.BackupSet;

/**
 * A click on a node's check box in the source tree changes what the set backs up: a folder below
 * a selected one is left out, and a second click takes it back in.
 */
class JTreeExplorerTest
{
	static class Node extends ExplorerNode2
	{
		Node(String path, BackupSet set)
		{
			super(new File(path), set, null, path, true, true, true, false);
		}

		protected ExplorerNode2 createChild(Object userObj, boolean expandable)
		{
			return null;
		}

		protected void loadChildren()
		{
		}
	}

	@Test
	void aClickLeavesAFolderOutOfTheSetAndASecondTakesItBackIn() throws Exception
	{
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BACKUP_SET");
		BackupSet set = new BackupSet(element);
		set.setIncludedSources(new java.util.ArrayList(Arrays.asList(new String[] { "/data" })));
		Node data = new Node("/data", set);
		Node sub = new Node("/data/sub", set);
		JTreeExplorer explorer = new JTreeExplorer(false)
		{
			protected ExplorerNode2 createRootNode()
			{
				return data;
			}
		};
		assertEquals(1, sub.getSelectionState());

		explorer.openNode(sub);
		assertEquals(0, sub.getSelectionState());
		assertEquals(3, data.getSelectionState());
		assertEquals(Arrays.asList(new String[] { "/data/sub" }), set.getDeselectedSources());

		explorer.openNode(sub);
		assertEquals(1, sub.getSelectionState());
		assertEquals(1, data.getSelectionState());
		assertEquals(0, set.getDeselectedSources().size());
	}
}
