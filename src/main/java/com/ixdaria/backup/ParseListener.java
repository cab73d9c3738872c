package com.ixdaria.backup;

import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;

/**
 * Listens to the backup set's events while a RemoteFileTree parses the server's file list: a stop
 * (user deleted, locked or suspended, server stopped, job interrupted) marks the tree, and its
 * handler then ends the parse at the next tag.
 */
public class ParseListener extends AbstractLogListener
{
	private final RemoteFileTree tree;

	public ParseListener(RemoteFileTree tree, Object source)
	{
		this.tree = tree;
	}

	public void onNotify(LogEvent event)
	{
		RemoteFileTree.setParsing(tree, true);
	}
}
