package com.ixdaria.backup;

/**
 * Base interface for hypervisors
 */
public interface Hypervisor
{
    /**
     * Returns all resources on the hypervisor
     *
     * @return all resources on the hypervisor
     */
    public VmResource[] getResources();

    /**
     * Returns the list of VMs available on the hypervisor
     *
     * @return list of VMs available on the hypervisor
     */
    public Vm[] getVms();

    /**
     * Check whether a hypervisor has a specific VM
     *
     * @param vmName The name of the VM
     * @return <code>true</code> if the specified VM exists on this hypervisor
     */
    public boolean hasVm(String vmName);

    /**
     * Returns the address of the hypervisor
     *
     * @return the address of the hypervisor
     */
    public String getAddress();

}
