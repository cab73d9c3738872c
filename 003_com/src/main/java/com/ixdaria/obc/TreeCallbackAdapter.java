/*
 * Relays backup tree callbacks to an explorer dialog: each file event sets its current node, and
 * completion triggers its refresh.
 */
package com.ixdaria.obc;

class TreeCallbackAdapter extends AbstractBackupListener
{
	private final ExplorerDialog owner;

	TreeCallbackAdapter(ExplorerDialog dialog)
	{
		this.owner = dialog;
	}

	public final void onFileEvent(FileTreeNode node)
	{
		owner.setCurrentNode(node);
	}

	public final void onComplete()
	{
		owner.onRefresh();
	}
}
