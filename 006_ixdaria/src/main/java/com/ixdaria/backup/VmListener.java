package com.ixdaria.backup;

/**
 * Listener interface for VM state changes
 */
public interface VmListener
{
}
