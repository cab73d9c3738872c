package com.ixdaria.obc;

/**
 * What the VMware tree shows at a source's top: a hypervisor the client logs in to, or a named
 * placeholder for a path given by the set's filters.
 */
public abstract class HypervisorBase
{
}
