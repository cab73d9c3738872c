/*
 * Wraps a vCenter connection and offers helpers that walk the managed-entity tree, build
 * slash-separated inventory paths, rewrite names, custom field definitions and roles through
 * MatchRule lists, and forward log events to an optional EntityObserver. Paths come from
 * getInventoryPath, which climbs parent links via getParentEntity. resolveInventoryPath then
 * rewrites resource-pool and datacenter-folder segments so that a location names its compute
 * resource and datacenter directly. Rule lists are filled by the add methods and read in insertion
 * order by the matching apply methods, so rules must be registered before they are applied. A log
 * query that gets no serial number sets a failure flag that callers read through isFailed.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import com.ixdaria.afc.util.LogFormatter;

import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

public class VCenterInventory
{
    private VMHostVCenter vCenterServer;
    /**
     * Each inventory gets its own codec from getInstance.
     */
    private ValueStreamCodec valueStreamCodec;

    private com.ixdaria.afc.event.EventListener eventListener;
    private boolean verbose = false;

    /**
     * Optional sink; each logging method checks it for null and still works without it.
     */
    private EntityObserver objectLogs;

    /**
     * Name rules, each a MatchRule with one PREFIX condition on the old prefix and the new prefix
     * as its target; they are applied in insertion order.
     */
    private ArrayList aMatchRules = new ArrayList();
    /**
     * Field-definition rules keyed on the definition name and its managed object type (null stored
     * as ""), both matched exactly.
     */
    private ArrayList fieldRule = new ArrayList();
    /**
     * Role rules keyed on the role name alone, matched exactly.
     */
    private ArrayList authorizationRoleRule = new ArrayList();

    /**
     * Set by markFailed and never cleared in this class.
     */
    private boolean isFailed = false;
    private String context = null;
    /**
     * Entities registered by addKnownEntity; duplicates are kept, and lookups compare managed
     * object references rather than object identity.
     */
    private ArrayList entityPool = new ArrayList();

    private VCenterInventory(VMHostVCenter vCenterServer)
    {
        this.vCenterServer = vCenterServer;
        this.valueStreamCodec = ValueStreamCodec.getInstance();
    }

    /**
     * Returns null for any connection that is not a VMHostVCenter, so callers must check the
     * result before use.
     */
    public static VCenterInventory create(ConnectionBase conn)
    {
        if (conn instanceof VMHostVCenter)
        {
            return new VCenterInventory((VMHostVCenter) conn);
        }
        else
        {
            return null;
        }
    }

    public VMHostVCenter getConnection()
    {
        return vCenterServer;
    }

    public ValueStreamCodec getValueCodec()
    {
        return valueStreamCodec;
    }

    public void setEventListener(com.ixdaria.afc.event.EventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public com.ixdaria.afc.event.EventListener getEventListener()
    {
        return eventListener;
    }

    public String getPathSeparator()
    {
        return "/";
    }

    public boolean isFailed()
    {
        return isFailed;
    }

    protected void markFailed()
    {
        isFailed = true;
    }

    public void setLogSink(EntityObserver logSink)
    {
        objectLogs = logSink;
    }

    /**
     * Asks the observer for a serial number for the event; a null answer marks this inventory as
     * failed, while a missing observer returns null without marking failure.
     */
    public String queryLog(String faultString, String objectName, String objectType, String[] args, boolean allowDuplicates)
    {
        if (objectLogs != null)
        {
            String serialNumber = objectLogs.query(new LogEvent(null, null, faultString, objectName, objectType, args), allowDuplicates);
            if (serialNumber == null)
            {
                markFailed();
            }
            return serialNumber;
        }
        else
        {
            return null;
        }
    }

    /**
     * The event reaches the observer only when one is set, but it is always passed to logDebug,
     * which prints it only when debug output is enabled.
     */
    public void logInfo(String logCode, String details, String objectName, String objectType, String[] args)
    {
        LogEvent event = new LogEvent(logCode, null, details, objectName, objectType, args);
        if (objectLogs != null)
        {
            objectLogs.log(event);
        }
        logDebug("Log - " + event.toString());
    }

    /**
     * Records the exception through the observer's regular log channel, unlike logFault, which
     * uses the observer's fault channel.
     */
    public void logWithFault(Exception e, String logCode, String faultString, String objectName, String[] args)
    {
        LogEvent event = new LogEvent(logCode, e, faultString, objectName, null, args);

        if (objectLogs != null)
        {
            objectLogs.log(event);
        }
        logDebug("Log with fault - " + event.toString());
    }

    /**
     * Routes the event to the observer's logFault; getInventoryPath uses this when it cannot build
     * a path.
     */
    public void logFault(Exception e, String logCode, String faultString, String objectName, String[] args)
    {
        LogEvent event = new LogEvent(logCode, e, faultString, objectName, null, args);

        if (objectLogs != null)
        {
            objectLogs.logFault(event);
        }
        logDebug("Fault - " + event.toString());
    }

    /**
     * Registers a rewrite so that applyNameRules replaces a leading initial with conclusion in any
     * name that starts with it.
     */
    public void addNameRule(String initial, String conclusion)
    {
        MatchRule aRule = MatchRule.of(conclusion);
        aRule.addCondition(initial, MatchRule.PREFIX);
        aMatchRules.add(aRule);
    }

    /**
     * Runs every matching rule in turn on the current string, so a later rule sees the result of
     * earlier rewrites: with rules "/a" to "/b" and then "/b" to "/c", "/a/x" becomes "/b/x" and
     * then "/c/x". Null input is returned unchanged.
     */
    public String applyNameRules(String s)
    {
        if (s == null)
        {
            return s;
        }
        if (aMatchRules.size() > 0)
        {
            Iterator aRules = aMatchRules.iterator();
            while (aRules.hasNext())
            {
                MatchRule aRule = (MatchRule) aRules.next();
                Object aName = aRule.match(new String[] { s });
                if (aName != null)
                {
                    // The rule's single key is the prefix that matched; it is passed with the
                    // rule's target and a limit of 1.
                    s = com.ixdaria.afc.util.StringSplitter.replace(s, aRule.getKeys()[0], (String) aName, 1);
                }
            }
        }
        return s;
    }

    /**
     * The rule matches a definition whose name equals typeName and whose managed object type
     * equals that of fieldDef, and it then yields fieldDef itself.
     */
    public void addFieldDefRule(String typeName, CustomFieldDef fieldDef)
    {
        MatchRule defRule = MatchRule.of(fieldDef);
        defRule.addCondition(typeName, MatchRule.EXACT);
        defRule.addCondition((fieldDef.getManagedObjectType() == null) ? "" : fieldDef.getManagedObjectType(), MatchRule.EXACT);
        fieldRule.add(defRule);
    }

    /**
     * Returns the definition of the first rule whose two keys equal this definition's name and
     * managed object type; with no rules, no match or a null argument, the input is returned.
     */
    public CustomFieldDef applyFieldDefRules(CustomFieldDef fieldDef)
    {
        if (fieldDef == null || fieldRule.size() < 1)
        {
            return fieldDef;
        }
        String[] aTypeNames = new String[2];
        aTypeNames[0] = fieldDef.getName();
        // A null managed object type is compared as "", matching how addFieldDefRule stored it.
        aTypeNames[1] = (fieldDef.getManagedObjectType() == null) ? "" : fieldDef.getManagedObjectType();

        Iterator aRules = fieldRule.iterator();
        while (aRules.hasNext())
        {
            MatchRule aRule = (MatchRule) aRules.next();
            CustomFieldDef aField = (CustomFieldDef) aRule.match(aTypeNames);
            if (aField != null)
            {
                return aField;
            }
        }
        return fieldDef;
    }

    /**
     * The rule yields roleDef for any role whose name equals typeNames exactly.
     */
    public void addRoleRule(String typeNames, AuthorizationRole roleDef)
    {
        MatchRule roleRule = MatchRule.of(roleDef);
        roleRule.addCondition(typeNames, MatchRule.EXACT);
        authorizationRoleRule.add(roleRule);
    }

    /**
     * Returns the first registered role whose rule name equals roleDef's name, or roleDef itself
     * when nothing matches, no rules exist or it is null.
     */
    public AuthorizationRole applyRoleRules(AuthorizationRole roleDef)
    {
        if (roleDef == null || authorizationRoleRule.size() < 1)
        {
            return roleDef;
        }
        String[] aTypeNames = new String[1];
        aTypeNames[0] = roleDef.getName();

        Iterator aRules = authorizationRoleRule.iterator();
        while (aRules.hasNext())
        {
            MatchRule aRule = (MatchRule) aRules.next();
            AuthorizationRole aRole = (AuthorizationRole) aRule.match(aTypeNames);
            if (aRole != null)
            {
                return aRole;
            }
        }
        return roleDef;
    }

    public void addKnownEntity(ManagedEntity ent)
    {
        entityPool.add(ent);
    }

    /**
     * Linear scan that treats two entities as the same when both the type and the value of their
     * managed object references match, so separate ManagedEntity instances with equal references
     * still count as known.
     */
    public boolean isKnownEntity(ManagedEntity ent)
    {
        Iterator aPool = entityPool.iterator();
        while (aPool.hasNext())
        {
            ManagedEntity aEnt = (ManagedEntity) aPool.next();
            if (ent.getMOR().getType().equals(aEnt.getMOR().getType()) && ent.getMOR().getVal().equals(aEnt.getMOR().getVal()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Datastores are named from their info object rather than the entity name; every other type
     * uses getName.
     */
    public String getEntityName(ManagedEntity ent)
    {
        String agName;
        if (ent instanceof Datastore)
        {
            agName = ((Datastore)ent).getInfo().getName();
        }
        else
        {
            agName = ent.getName();
        }
        return agName;
    }

    /**
     * Returns the next entity up the tree, or null at the top or for null input. A VM whose parent
     * is null is linked to its resource pool instead, and any failure while reading that pool
     * falls back to the plain parent link.
     */
    public ManagedEntity getParentEntity(ManagedEntity ent)
    {
        ManagedEntity linkEnt = null;
        // null to prtect against null pointer exception
        if (ent == null)
        {
            return null;
        }
        // a virtual machine without a parent is linked through its resource pool
        try
        {
            if ((ent instanceof VirtualMachine) && (ent.getParent() == null))
            {
                linkEnt = ((VirtualMachine) ent).getResourcePool();
            }
        }
        catch (Exception unsupportedEx)
        {
        }
        // in general traverse with parent link
        if (linkEnt == null)
        {
            linkEnt = ent.getParent();
        }

        return linkEnt;
    }

    /**
     * Joins ent's ancestors with slashes, leaving out the top-most one, and ends the result with a
     * slash; ent's own name comes first unless startWithEmpty is true. For a VM "web" in folder
     * "vm" of datacenter "DC1" under the root folder, it returns "DC1/vm/web/", or "DC1/vm/" with
     * startWithEmpty. Returns null for null input, and also when any lookup throws, after logging
     * the fault.
     */
    public String getInventoryPath(ManagedEntity ent, boolean startWithEmpty)
    {
        // null catch to protect agains exceptions
        if (ent == null)
        {
            return null;
        }
        ManagedEntity curEnt = ent;
        String inventoryPrefix = "";
        try
        {
            if (!startWithEmpty)
            {
                inventoryPrefix = getEntityName(curEnt);
            }
            // a folder without a parent contributes no name
            if (curEnt instanceof Folder && getParentEntity(curEnt) == null)
            {
                inventoryPrefix = "";
            }
            // traverse from previous to next object only if there is a next
            // i.e. never append the top-most entity name, eg. the RootFolder name
            while ((curEnt = getParentEntity(curEnt)) != null && getParentEntity(curEnt) != null)
            {
                // Avoids a leading separator when ent's own name was not included.
                if (inventoryPrefix.equals(""))
                {
                    inventoryPrefix = getEntityName(curEnt);
                }
                else
                {
                    inventoryPrefix = getEntityName(curEnt) + "/" + inventoryPrefix;
                }
            }
            // terminate a non-empty path with a separator
            if (!inventoryPrefix.equals(""))
            {
                inventoryPrefix = inventoryPrefix + "/";
            }
            return inventoryPrefix;
        }
        catch (Exception aEx)
        {
            inventoryPrefix = null;
            logFault(aEx, "missing", ent.getClass().getName(), null, new String[] {"getMeInventory", getClass().getName()} );
        }
        return inventoryPrefix;
    }

    /**
     * Same as resolveInventoryPath with no locator, so the path is always computed from ent.
     */
    public String getInventoryLocation(ManagedEntity ent)
    {
        return resolveInventoryPath(null, ent);
    }

    /**
     * Starts from locatorName, or from ent's inventory path when locatorName is null or empty, and
     * then rewrites it in two passes. For a VM at "DC1/host/cl/Resources/web/" under pool
     * "Resources" of compute resource "cl", the pool path "DC1/host/cl/Resources/" becomes
     * "DC1/host/cl/", giving "DC1/host/cl/web/". The host folder path "DC1/host/" then becomes the
     * datacenter path "DC1/", giving "DC1/cl/web/" before normalization.
     */
    public String resolveInventoryPath(String locatorName, ManagedEntity ent)
    {
        String location = locatorName;
        if (location == null || "".equals(location))
        {
            location = getInventoryPath(ent, false);
        }
        // replace the resource pool path with the compute resource path
        ComputeResource inventory = getComputeResource(ent);
        if (inventory != null)
        {
            location = com.ixdaria.afc.util.StringSplitter.replace(location, getInventoryPath(inventory.getResourcePool(), false), getInventoryPath(inventory, false), 1);
        }

        // replace a top-level datacenter folder path with the datacenter path
        ArrayList others = new ArrayList();
        // When ent has no datacenter ancestor, topEnt is null, so the casts below throw and each
        // lookup is skipped, leaving this pass without folder paths.
        ManagedEntity topEnt = getDatacenter(ent);
        String topPath = getInventoryPath(topEnt, false);
        // Each folder lookup is guarded so that one failing call does not stop the others; the
        // host and VM folders share one guard, so a failure on the host folder also skips the VM
        // folder.
        try
        {
            others.add(getInventoryPath(((Datacenter) topEnt).getHostFolder(), false));
            others.add(getInventoryPath(((Datacenter) topEnt).getVmFolder(), false));
        }
        catch (Exception unsupportedOperation)
        {
        }
        try
        {
            others.add(getInventoryPath(((Datacenter) topEnt).getNetworkFolder(), false));
        }
        catch (Exception unsupportedOperation)
        {
        }
        try
        {
            others.add(getInventoryPath(((Datacenter) topEnt).getDatastoreFolder(), false));
        }
        catch (Exception unsupportedOperation)
        {
        }

        // Only the first folder path that prefixes the location is replaced, checked in the order
        // host, VM, network, datastore.
        Iterator containmentPaths = others.iterator();
        while (containmentPaths.hasNext())
        {
            String containmentPath = (String) containmentPaths.next();
            if (location.startsWith(containmentPath))
            {
                location = com.ixdaria.afc.util.StringSplitter.replace(location, containmentPath, topPath, 1);
                break;
            }
        }

        location = com.ixdaria.afc.util.StringSplitter.normalize(location, "");
        return location;
    }

    /**
     * "DC1" and "web" give "DC1 - web".
     */
    public String joinDescription(String parentText, String childText)
    {
        return parentText + " - " + childText;
    }

    /**
     * Returns ent itself when it is a datacenter, otherwise the nearest datacenter ancestor found
     * through getParentEntity, or null if the walk reaches the top without one.
     */
    public Datacenter getDatacenter(ManagedEntity ent)
    {
        if (ent instanceof Datacenter)
        {
            return (Datacenter) ent;
        }
        else
        {
            ManagedEntity parentEnt = getParentEntity(ent);

            while (parentEnt != null)
            {
                if (parentEnt instanceof Datacenter)
                {
                    return (Datacenter) parentEnt;
                }
                else
                {
                    parentEnt = getParentEntity(parentEnt);
                }
            }
        }
        return null;
    }

    /**
     * Same upward walk as getDatacenter, stopping at the nearest VirtualApp.
     */
    public VirtualApp getVirtualApp(ManagedEntity ent)
    {
        if (ent instanceof VirtualApp)
        {
            return (VirtualApp) ent;
        }
        else
        {
            ManagedEntity parentEnt = getParentEntity(ent);

            while (parentEnt != null)
            {
                if (parentEnt instanceof VirtualApp)
                {
                    return (VirtualApp) parentEnt;
                }
                else
                {
                    parentEnt = getParentEntity(parentEnt);
                }
            }
        }
        return null;
    }

    /**
     * Because the walk uses getParentEntity, a VM with no parent is traced through its resource
     * pool; this is how resolveInventoryPath finds the compute resource for such VMs.
     */
    public ComputeResource getComputeResource(ManagedEntity ent)
    {
        if (ent instanceof ComputeResource)
        {
            return (ComputeResource) ent;
        }
        else
        {
            ManagedEntity parentEnt = getParentEntity(ent);

            while (parentEnt != null)
            {
                if (parentEnt instanceof ComputeResource)
                {
                    return (ComputeResource) parentEnt;
                }
                else
                {
                    parentEnt = getParentEntity(parentEnt);
                }
            }
        }
        return null;
    }

    /**
     * Looks the path up in the server's search index; a null path or any exception gives null.
     */
    public ManagedEntity findEntityByPath(String path) {
        if (path == null)
        {
            return null;
        }
        ManagedEntity entity = null;
        try
        {
            entity = getServiceInstance().getSearchIndex().findByInventoryPath(path);
        }
        catch (Exception e)
        {
            entity = null;
        }
        return entity;
    }

    /**
     * True only when the compute resource's environment browser returns a config option for the
     * given key and host; any exception counts as unavailable.
     */
    public boolean isConfigOptionAvailable(String option, ComputeResource hostA, HostSystem env)
    {
        try
        {
            return (hostA.getEnvironmentBrowser().queryConfigOption(option, env) != null) ? true : false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Polls the task state once per second until it reports success (true) or error (false); other
     * states keep the loop going. An exception, including an interrupt during the sleep, also
     * returns false.
     */
    public boolean waitForTaskSuccess(Task t)
    {
        try
        {
            for (;;)
            {
                TaskInfoState state = t.getTaskInfo().getState();
                if (state == TaskInfoState.success)
                {
                    return true;
                }
                if (state == TaskInfoState.error)
                {
                    break;
                }
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    public ServiceInstance getServiceInstance()
    {
        return getConnection().getServiceInstance();
    }

    /**
     * Returns the connection's UUID for the VM, not an inventory path.
     */
    public String getVmPath(VirtualMachine vm)
    {
        return getConnection().getVmUuid(vm);
    }

    public String toInventoryPath(String encodedPath)
    {
        return getConnection().toInventoryPath(encodedPath);
    }

    public String toStoredPath(String decodedPath)
    {
        return getConnection().toStoredPath(decodedPath);
    }

    /**
     * Decodes the location and converts the result to an inventory path; on any exception the
     * input comes back unchanged.
     */
    public String resolveStoredPath(String encodedLocation)
    {
        try
        {
            return getConnection().toInventoryPath(getConnection().decodeLocation(encodedLocation));
        }
        catch (Exception ex)
        {
            return encodedLocation;
        }
    }

    // get the encoded name
    public String encodeLocation(String encodedName)
    {
        try
        {
            // Converts to the stored form before encoding, the reverse of the order used in
            // resolveStoredPath.
            return getConnection().encodeLocation(getConnection().toStoredPath(encodedName));
        }
        // fall back to the given name
        catch (Exception ex)
        {
            return encodedName;
        }
    }

    /**
     * Null or empty input gives null; a decoding failure returns the input as it is.
     */
    public static String urlDecode(String name)
    {
        if (name == null || name.length() == 0)
        {
            return null;
        }

        String decodedString = name;
        try
        {
            // Plus signs are escaped first because URLDecoder turns a bare '+' into a space:
            // "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c".
            decodedString = URLDecoder.decode(com.ixdaria.afc.util.StringSplitter.replaceAll(name, "+", "%2B"), "UTF-8");
        }
        catch (Exception e)
        {
        }

        return decodedString;
    }

    /**
     * Null or empty input gives null. Escaping '%' and then deleting both kinds of slash turns
     * "50%/a\b" into "50%25ab".
     */
    public String sanitizeName(String displayName)
    {
        if (displayName == null || displayName.length() == 0)
        {
            return null;
        }
        // replace % to %25, / to "", \ to "" in the entity name
        String scrubbedName = com.ixdaria.afc.util.StringSplitter.replaceAll(displayName, "%", "%25");
        scrubbedName = com.ixdaria.afc.util.StringSplitter.replaceAll(scrubbedName, "/", "");
        scrubbedName = com.ixdaria.afc.util.StringSplitter.replaceAll(scrubbedName, "\\", "");

        return scrubbedName;
    }

    /**
     * Free-form context string; this class only stores and returns it.
     */
    public void setContext(String type)
    {
        context = type;
    }

    public String getContext()
    {
        return context;
    }

    /**
     * Prepends a two-digit code and a dash chosen by the object type name, grouped by tens:
     * general 0x, host and compute 1x, VM folders 2x, datastores 3x, network 4x, settings 5x, with
     * the hidden VM folder at 99. Because the codes have equal width, the string order of prefixed
     * names follows the codes. For example, Datastore with "ds1" gives "32-ds1"; an unmatched or
     * null type name leaves itemName without a prefix.
     */
    public static String prefixWithTypeCode(String typeName, String itemName)
    {
        String prefixed = "";
        if (ObjectType.GeneralFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "00";
        }
        else if (ObjectType.RootFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "01";
        }
        else if (ObjectType.DataCenter.toString().equals(typeName))
        {
            prefixed = prefixed + "02";
        }
        else if (ObjectType.VmHiddenFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "99";
        }

        else if (ObjectType.HostFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "10";
        }
        else if (ObjectType.Cluster.toString().equals(typeName))
        {
            prefixed = prefixed + "11";
        }
        else if (ObjectType.Host.toString().equals(typeName))
        {
            prefixed = prefixed + "12";
        }
        else if (ObjectType.ResourcePool.toString().equals(typeName))
        {
            prefixed = prefixed + "13";
        }
        else if (ObjectType.VApp.toString().equals(typeName))
        {
            prefixed = prefixed + "14";
        }
        else if (ObjectType.Vm.toString().equals(typeName))
        {
            prefixed = prefixed + "15";
        }

        else if (ObjectType.VmFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "20";
        }
        else if (ObjectType.GeneralVmFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "21";
        }
        else if (ObjectType.VmTemplate.toString().equals(typeName))
        {
            prefixed = prefixed + "22";
        }

        else if (ObjectType.DatastoreFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "30";
        }
        else if (ObjectType.DatastoreCluster.toString().equals(typeName))
        {
            prefixed = prefixed + "31";
        }
        else if (ObjectType.Datastore.toString().equals(typeName))
        {
            prefixed = prefixed + "32";
        }

        else if (ObjectType.NetworkFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "40";
        }
        else if (ObjectType.SwitchNetwork.toString().equals(typeName))
        {
            prefixed = prefixed + "41";
        }
        else if (ObjectType.DistributedSwitch.toString().equals(typeName))
        {
            prefixed = prefixed + "42";
        }
        else if (ObjectType.UplinkPortGroup.toString().equals(typeName))
        {
            prefixed = prefixed + "43";
        }
        else if (ObjectType.DistributedPortGroup.toString().equals(typeName))
        {
            prefixed = prefixed + "44";
        }

        else if (ObjectType.SettingsFolder.toString().equals(typeName))
        {
            prefixed = prefixed + "50";
        }
        else if (ObjectType.VCenterLicensing.toString().equals(typeName))
        {
            prefixed = prefixed + "51";
        }
        else if (ObjectType.VCenterServerSettings.toString().equals(typeName))
        {
            prefixed = prefixed + "52";
        }
        else if (ObjectType.VCenterCustomAttributes.toString().equals(typeName))
        {
            prefixed = prefixed + "53";
        }
        else if (ObjectType.VCenterMessageOfTheDay.toString().equals(typeName))
        {
            prefixed = prefixed + "54";
        }
        else if (ObjectType.VCenterRoles.toString().equals(typeName))
        {
            prefixed = prefixed + "55";
        }
        else if (ObjectType.VCenterHostProfiles.toString().equals(typeName))
        {
            prefixed = prefixed + "56";
        }
        else if (ObjectType.VCenterScheduledTasks.toString().equals(typeName))
        {
            prefixed = prefixed + "57";
        }

        // The dash is added only when a code was chosen, so unmatched names get no stray
        // separator.
        if (prefixed.length() > 0)
        {
            prefixed = prefixed + "-";
        }
        return prefixed + itemName;
    }

    /**
     * Prints to standard output with the LogFormatter prefix when the global debug switch or this
     * instance's verbose flag is set; nothing is stored.
     */
    public void logDebug(String message)
    {
        if ((DebugSettings.debug) || verbose)
        {
            PrintStream out = System.out;
            out.println(LogFormatter.getPrefix() + message);
        }
    }
}
