/*
 * Abstract base for connections to a virtualization host used by the backup code. Subclasses
 * supply the file, directory and snapshot operations, while this class checks the host and port
 * settings and picks the concrete subclass from a HostContext. It also keeps the shared snapshot
 * list. createHost is the entry point: it builds the subclass, runs login then logout, reports
 * progress and drops snapshots whose check fails. Three system properties are read when the class
 * loads; they decide whether snapshots are removed, whether memory is included and whether the
 * guest is quiesced when a backup snapshot is taken.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.Event;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ConnectionBase implements LogFlags
{
    /**
     * Read once at class load. Only the property value true, in any case, turns it on. The field
     * is not final, so code can change it later, and deleteSnapshot reads the current value on
     * each call.
     */
    public static boolean skipRemoveSnapshot = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipRemoveSnapshot"));

    protected final Object lock = new Object();

    /**
     * Inverted flags: memory is dumped and the guest is quiesced unless the matching property is
     * true. createBackupSnapshot passes both straight to createSnapshot. quiesce is final, so only
     * a new property value at start-up changes it.
     */
    public static boolean dumpMemory = !"true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipDumpMemory"));    
    public final static boolean quiesce = !"true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipQuiesce"));

    protected String name = "";
    protected String host;
    protected String user;
    protected String password;
    protected String port;
    protected int sshPort;
    /**
     * Raw maps sized for 32 entries. getDiskMap returns this same map, so changes made by callers
     * show up here.
     */
    protected Map diskMap = new HashMap(32);
    protected Map pathMap = new HashMap(32);

    /**
     * The shared snapshot list. getSnapshots and getSnapshotCollection both return this same list,
     * and removeInvalidSnapshots and findSnapshot work on it in place.
     */
    protected ArrayList snapshots = new ArrayList(128);

    protected BackupSetEvent event;
    protected HostContext hostType;

    public abstract String toNativePath(String path);
    public abstract String toVmPath(String path);
    
    public abstract void connect();
    
    protected abstract void reportProgress(String user, String password, Event event);
    protected abstract void login();
    protected abstract void logout();

    public abstract boolean fileExists(String path);
    public abstract long getLastModified(String path);
    public abstract long getFileSize(String path);
    public abstract boolean isDirectory(String path);
    public abstract void makeDirectory(String dst) throws HostServerException;
    public abstract void setLastModified(String path, long lastModification);
    public abstract InputStream openInput(String src);
    
    public abstract void moveFile(String path, String target);

    public abstract OutputStream openOutput(String dst, long modificationTime) throws IOException;

    public abstract void createSnapshot(VmSnapshot snapshot, String name, String desc, boolean includeMemory, boolean isConsistent) throws HostServerException;
    public abstract void setSnapshotName(VmSnapshot snapshot, String name) throws HostServerException;
    public abstract void removeDirectory(String path) throws HostServerException;
    public abstract void cleanup(VmSnapshot snapshot) throws HostServerException;
    public abstract boolean hasSnapshot(VmSnapshot snapshot) throws HostServerException;
    public abstract void removeSnapshot(VmSnapshot snapshot) throws HostServerException;
    public abstract void revertToSnapshot(VmSnapshot snapshot) throws HostServerException;

    protected ConnectionBase(String host, String user, String password, String port, String sshPort, BackupSetEvent event, HostContext hostType)
    {
        // The checks run before the fields they feed are set. checkPort takes hostType as an
        // argument because this.hostType is only assigned at the end. A bad host or port stops
        // construction with a HostServerException that is thrown unchecked.
        this.host = checkHost(host);
        this.user = user;
        this.password = password;
        this.sshPort = checkSshPort(sshPort);
        this.port = checkPort(port, hostType);
        this.event = event;
        this.hostType = hostType;
    }

    public final static ConnectionBase createHost(String host, String user, String password, String port, String sshPort, BackupSetEvent event, HostContext hostType)
    {
        ConnectionBase vm;

        // Dispatches on the host type. Any type not matched below goes to VMHost. The vCenter and
        // VDDK-based types are built without the SSH port.
        if ((hostType == HostContext.VM_SERVER1) || (hostType == HostContext.VM_PLAYER))
            vm = new VMHostPlayer(host, user, password, port, sshPort, event, hostType);
        else if ((hostType == HostContext.VM_WORKSTATION) || (hostType == HostContext.VM_FUSION))
            vm = new VMHostWksFus(host, user, password, port, sshPort, event, hostType);
        else if (hostType == HostContext.VM_SERVER2)
            vm = new VmwareHostServer(host, user, password, port, sshPort, event, hostType);
        else if (hostType == HostContext.VM_WORKSTATION8)
            vm = new VMHostWks(host, user, password, port, sshPort, event, hostType);
        else if (hostType == HostContext.VM_VCENTER)
            vm = new VCenterConnection(host, user, password, port, event, hostType);
        else if (hostType == HostContext.VM_FUSION5)
            vm = new VmFusion5Host(host, user, password, port, sshPort, event, hostType);
        else if ((hostType == HostContext.VM_ESX_V2) || (hostType == HostContext.VM_ESXI_V2))
            vm = new VMHostVddk(host, user, password, port, event, hostType);
        else if (hostType == HostContext.VM_VCENTER_V2)
            vm = new VCenterConnectionV2(host, user, password, port, event, hostType);
        else
            vm = new VMHost(host, user, password, port, sshPort, event, hostType);

        // Each new connection runs login then logout once, then reportProgress with the
        // credentials and event, then drops snapshots whose check fails, all before the caller
        // gets it.
        vm.login();
        vm.logout();
        vm.reportProgress(user, password, event);
        vm.removeInvalidSnapshots();
        return vm;
    }

    public void deleteSnapshot(VmSnapshot snapshot) throws HostServerException
    {
        // With the skip flag set, the snapshot is left untouched. Otherwise it is removed from the
        // host.
        if (skipRemoveSnapshot)
            return;
        removeSnapshot(snapshot);
    }

    public String getName()
    {
        return name;
    }
    public String getHost()
    {
        return host;
    }
    public String getUser()
    {
        return user;
    }
    public String getPassword()
    {
        return password;
    }

    public ArrayList getSnapshots()
    {
        return snapshots;
    }
    
    public VmSnapshot findSnapshot(String path)
    {
        // Linear scan that returns the first snapshot whose name equals path exactly, case
        // included. Snapshots with a null name are skipped, and a null path matches nothing, so
        // the result is null.
        for (Iterator iter = snapshots.iterator(); iter.hasNext(); )
        {
            VmSnapshot snapshot = (VmSnapshot)iter.next();
            String name = snapshot.getName();
            if ((name != null) && name.equals(path))
                return snapshot;
        }
        return null;
    }

    public HostContext getHostContext()
    {
        return hostType;
    }

    public boolean isServer()
    {
        return isServerType(getHostContext());
    }

    public static boolean isServerType(HostContext type)
    {
        return (type != null) && type.isServer();
    }

    public static boolean isServerName(String type)
    {
        try
        {
            // fromName throws HostServerException for an unknown name; that case becomes false
            // instead of being passed on.
            return (type != null) && isServerType(HostContext.fromName(type));
        }
        catch (HostServerException ex) { return false; }
    }

    public static boolean isVmNodeName(String type)
    {
        // Accepts exactly three strings: VMFOLDER_NODE and the string forms of ObjectType.Vm and
        // ObjectType.VddkVm. Null gives false.
        return (type != null) && ("VMFOLDER_NODE".equals(type) ||
            ObjectType.Vm.toString().equals(type) || ObjectType.VddkVm.toString().equals(type));
    }

    public boolean isDesktop()
    {
        return isDesktopType(getHostContext());
    }

    public void removeInvalidSnapshots()
    {
        // The index moves on only when check passes. After a remove, the next element slides into
        // the same index, so none is skipped. Example: for [a, bad, c], a passes and the index
        // becomes 1; bad is removed; c is then checked at index 1.
        for (int index = 0; index < snapshots.size(); )
        {
            VmSnapshot snapshot = (VmSnapshot)snapshots.get(index);
            try
            {
                snapshot.check();
                index++;
            }
            catch (HostServerException ex)
            {
                snapshots.remove(index);
            }
        }
    }

    public String getSnapshotName()
    {
        return "__snapshot_for_backup__";
    }

    public String getSnapshotDescription()
    {
        // The date is the current time at each call, formatted with snapshotDateFormat, so the
        // text can differ between calls.
        return "Snapshot taken for backup " + snapshotDateFormat.format(Calendar.getInstance().getTime());
    }

    public void createBackupSnapshot(VmSnapshot snapshot) throws HostServerException
    {
        // Uses the fixed name from getSnapshotName, so every snapshot made here carries that same
        // name. The memory and quiesce choices come from the static flags.
        createSnapshot(snapshot, getSnapshotName(), getSnapshotDescription(), dumpMemory, quiesce);
    }

    public Map getDiskMap()
    {
        return diskMap;
    }

    protected String findVmwareLine(String[] command, String installPath) throws IOException, InterruptedException
    {
        String output = "";
        // Runs the command with installPath as its working directory. The loop stops at the first
        // output line that starts with the fixed prefix and returns it; if no line matches, the
        // result is the empty string.
        ProcessRunner cmdRunner = ProcessRunner.run(command, null, new File(installPath));

        for (Iterator iter = cmdRunner.getOutput().iterator(); iter.hasNext(); )
        {
            String line = (String)iter.next();
            if (line.startsWith("VMware"))
            {
                output = line;
                break;
            }
        }

        return output;
    }

    private String checkHost(String root)
    {
        // Null or empty is rejected. A host made only of spaces passes, because it is not trimmed.
        if ((root == null) || "".equals(root))
            throw sneakyThrow(new HostServerException("Invalid VMware VMHost '" + root + "'"));
        return root;
    }

    private String checkPort(String port, HostContext hostType)
    {
        // A blank port falls back to the entry of DEFAULT_PORTS at this host type's ordinal. A
        // given port is parsed only to validate it and is returned as written: "8333" comes back
        // as "8333", while " 8333" fails because parseInt does not trim.
        if ((port == null) || "".equals(port.trim()))
            return DEFAULT_PORTS[hostType.ordinal()];
        try
        {
            Integer.parseInt(port);
        }
        catch (NumberFormatException ex)
        {
            throw sneakyThrow(new HostServerException("Invalid VMware Port '" + port + "'"));
        }
        return port;
    }

    private int checkSshPort(String port)
    {
        // Blank means 22. Otherwise the parsed number is kept with no range check: "2222" gives
        // 2222 and "-1" gives -1, while "ssh" throws.
        if ((port == null) || "".equals(port.trim()))
            return 22;
        try
        {
            return Integer.parseInt(port);
        }
        catch (NumberFormatException ex)
        {
            throw sneakyThrow(new HostServerException("Invalid VMware SSH Port '" + port + "'"));
        }
    }

    public Collection getSnapshotCollection()
    {
        return snapshots;
    }

    public String getSnapshotSeparator(VmSnapshot snapshot)
    {
        // Ignores the snapshot and defers to getPathSeparator. By default that is the separator of
        // the machine running this code, not of the remote host; subclasses can override either
        // method.
        return getPathSeparator();
    }

    public String getPathSeparator()
    {
        return File.separator;
    }

    public String toForwardSlashes(String path)
    {
        // Turns every backslash into a forward slash, so "C:\vm\a.vmx" becomes "C:/vm/a.vmx".
        return StringUtil.replaceAll(path, "\\", "/");
    }
    
    public boolean hasError(Exception ex)
    {
        // By default any non-null exception counts as an error.
        return ex != null;
    }

    public String getPathFor(String host, String parent)
    {
        // The default has no path for any host and returns null.
        return null;
    }

    public void onClose() { }

    public void onSnapshotRemoved(VmSnapshot snapshot)
    {

    }

    /* VERIFICATION: check if the given host type is desktop type */
    public static boolean isDesktopType(HostContext type)
    {
        return (type != null) && type.isDesktop();
    }

    /* VERIFICATION: check if the given host type name is desktop type */
    public final static boolean isDesktopName(String type)
    {
        try
        {
            return (type != null) && isDesktopType(HostContext.fromName(type));
        }
        catch (HostServerException ex) { return false; }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased and so checks nothing at run time; the checked exception leaves
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(...), so
        // the compiler treats that path as ending there.
        throw (T) thrown;
    }

}
