package com.ixdaria.backup;

import java.io.IOException;
import java.util.List;

/**
 * Base implementation of {@link Vm}; only the getters are implemented.
 */
public class BasicVm
    implements Vm
{
    /**
     * Holds the key passed to the constructor.
     */
    protected String id;

    protected String type;

    protected String name;

    protected String path;

    protected String hostName;

    protected boolean enabled;

    /**
     * Stores every argument as given with no null checks, so the getters can return null.
     */
    public BasicVm(String key, String type, String name, String path, String hostName, boolean enabled)
    {
        this.id = key;
        this.type = type;
        this.name = name;
        this.path = path;
        this.hostName = hostName;
        this.enabled = enabled;
    }

    /**
     * Get the name of the VM
     *
     * @return the name of the vM
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the path or location of the VM
     *
     * @return the path of the vM
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Returns the id of the VM
     *
     * @return the id of the VM
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the host name of the VM
     *
     * @return the host name of the VM
     */
    public String getHostName()
    {
        return hostName;
    }

    /**
     * Not implemented; always throws.
     */
    public Hypervisor getHypervisor()
    {
        throw new RuntimeException("Method not implemented by BasicVmProxy");
    }

    /**
     * Not implemented; always throws.
     */
    public void backup(String destination, List items, CancelCheck cc) throws VmException, IOException
    {
        throw new RuntimeException("Method not implemented by BasicVmProxy");
    }

    /**
     * Not implemented; always throws.
     */
    public VmState getState()
    {
        throw new RuntimeException("Method not implemented by BasicVmProxy");
    }

    /**
     * Not implemented; always throws.
     *
     * @param listener
     */
    public void setListener(VmListener listener)
    {
        throw new RuntimeException("Method not implemented by BasicVmProxy");
    }

}
