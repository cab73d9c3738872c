package com.ixdaria.obc;

/**
 * The backup job a VM copy reports to.
 */
public interface HypervisorOptions
{
}
