/*
 * A desktop host variant that reports itself as Fusion and lists its machines with its own shell
 * command; all other behavior comes from VMHostWksFus.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

class VmFusion5Host extends VMHostWksFus
{
    VmFusion5Host(String host, String user, String password, String port, String sshPort, BackupSetEvent event, HostContext hostType)
    {
        super(host, user, password, port, sshPort, event, hostType);
    }

    @Override
    protected boolean isFusion()
    {
        return true;
    }

    @Override
    protected String fusionListCommand()
    {
        // The pipeline reads a stored menu list with the defaults tool, keeps the cachePath lines,
        // strips their key and closing quote, and swaps "plist" for "vmx" to give machine config
        // paths.
        return "defaults read com.vmware.fusionStartMenu fusionStartMenuVmList | grep \"cachePath\" | sed \"s/^[ \\t]*cachePath = \\\"//g\" | sed \"s/\\\";[ ]*$//\" | sed \"s/plist/vmx/g\"";
    }
}
