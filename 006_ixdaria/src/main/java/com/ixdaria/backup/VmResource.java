package com.ixdaria.backup;

/**
 * Interface for accessing VM resources
 */
public interface VmResource
{
    /**
     * Return the name of the VM resource
     *
     * @return the name of the VM resource
     */
    public String getName();

    /**
     * Return the fully qualified path of the VM resource
     *
     * @return the fully qualified path of the VM resource
     */
    public String getPath();

}
