/*
 * Session factory whose file systems are local VirtualMachineFile instances. The base
 * AccessManager is built with null and true, and each createBFS call builds a new
 * VirtualMachineFile from the given location, code, subkey, base directory and event handler.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.encryptedio.AccessManager;
import com.ixdaria.encryptedio.BackupFileSystem2;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.ConfigException;

public class LocalBackupSessionFactory extends AccessManager
{
    public LocalBackupSessionFactory()
    {
        super(null, true);
    }

    protected BackupFileSystem2 createBFS(String location, String code, String subkey, String baseDir, EventHandler evth)
    throws BfsCopyException, ConfigException
    {
        return new VirtualMachineFile(location, code, subkey, baseDir, evth);
    }
}
