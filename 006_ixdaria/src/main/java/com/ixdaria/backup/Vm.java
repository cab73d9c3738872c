package com.ixdaria.backup;

import java.io.IOException;
import java.util.List;

/**
 * Base interface for virtual machines
 */
public interface Vm
{
    /**
     * Takes a backup of the VM
     *
     * @param destination The destination directory for the backup files
     * @throws VmException Thrown if the backup cannot occur
     * @throws IOException
     */
    public void backup(String destination, List items, CancelCheck cc) throws VmException, IOException;

    /**
     * Returns the current state of a VM
     *
     * @return the current state of the VM
     */
    public VmState getState();

    /**
     * Returns the id of the VM
     *
     * @return the id of the VM
     */
    public String getId();

    /**
     * Get the name of the VM
     *
     * @return the name of the vM
     */
    public String getName();

    /**
     * Returns the path of the VM
     *
     * @return the path of the VM
     */
    public String getPath();

    /**
     * Returns the host name of the VM
     *
     * @return the host name of the VM
     */
    public String getHostName();

    /**
     * Sets the listener for VM state notifications
     *
     * @param listener
     */
    public void setListener(VmListener listener);

}
