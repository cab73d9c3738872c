package com.ixdaria.backup;

/**
 * Indicates the current state of the Virtual Machine
 */
public interface VmState
{
    /**
     * Returns whether the VM is running
     *
     * @return <code>true</code> if the VM is running
     */
    public boolean isRunning();

    /**
     * Returns a text description of the VM
     *
     * @return a text description of the VM
     */
    public String getStatusText();

}
