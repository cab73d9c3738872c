package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * <pre>
 * Exception specific to explorer tree nodes
 * </pre>
 */
class NodeException extends Exception {

	private final ExplorerNode2 node;

	/**
	 * <pre>
	 *
	 * Constructor for NodeException
	 * @param node
	 * @param msg
	 *</pre>
	 */
	public NodeException(final ExplorerNode2 node, final String msg) {
		// Keeps the node that caused the failure alongside the message.
		super(msg);
		this.node = node;
	}

}
