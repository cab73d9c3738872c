package com.ixdaria.backup;

/**
 * An outcome of a ReportBase step.
 */
public class ReportResult
{
	private final ReportBase owner;

	public ReportResult(ReportBase owner)
	{
		this.owner = owner;
	}
}
