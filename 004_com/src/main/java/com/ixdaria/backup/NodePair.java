/*
 * Pairs a fixed ReportResult with a replaceable ReportBase, under a ReportBase owner kept only for
 * the record.
 */
package com.ixdaria.backup;

class NodePair {

	private final ReportBase owner;

	private ReportResult first;
	private ReportBase second;

	public NodePair(ReportBase owner, ReportResult first, ReportBase second) {
		this.owner = owner;
		this.first = first;
		this.second = second;
	}

	public final ReportResult getFirst() {
		return first;
	}

	public final ReportBase getSecond() {
		return second;
	}

	public final void setSecond(ReportBase second) {
		this.second = second;
	}
}
