package com.ixdaria.backup;

/**
 * Base implementation of {@link Hypervisor}; only the getters are implemented.
 */
public class BasicHypervisor
    implements Hypervisor
{
    /**
     * Fields are never assigned in this class, so the getters return null unless a subclass sets
     * them.
     */
    protected String name;

    protected String address;

    protected String username;

    /**
     * Returns the name of the hypervisor
     *
     * @return the name of the hypervisor
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the address of the hypervisor
     *
     * @return the address of the hypervisor
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * Returns the username of the hypervisor
     *
     * @return the username of the hypervisor
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Not implemented; always throws.
     */
    public VmResource[] getResources()
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

    /**
     * Not implemented; always throws.
     */
    public Vm[] getVms()
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

    /**
     * Not implemented; always throws.
     */
    public void refresh()
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

    /**
     * Not implemented; always throws.
     */
    public void close()
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

    /**
     * Not implemented; always throws.
     *
     * @param feature The feature name to check for
     */
    public boolean hasFeature(String feature)
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

    /**
     * Not implemented; always throws.
     *
     * @param vmName The name of the VM
     */
    public boolean hasVm(String vmName)
    {
        throw new RuntimeException("Method not implemented by BasicHypervisorProxy");
    }

}
