package com.ixdaria.backup;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

public class InventoryHelper {
    private boolean verbose = false;
    private VCenterConnection connection;
    private EventHandler eventSink;
    private ClientSettings settings;
    private ArrayList nameRules = new ArrayList();
    private ArrayList roleRules = new ArrayList();
    private ArrayList customFieldRules = new ArrayList();
    private OperationListener listener = null;
    private boolean handled = false;
    private ArrayList entities = new ArrayList();

    public static String urlDecode(String s) {
        // decode escaping character
        if (s != null && s.length() != 0) {
            try {
                s = URLDecoder.decode(StringUtil.replace(s, "+", "%2B"), "UTF-8");
            } catch (Exception exc) {}
            return s;
        } else {
            return null;
        }
    }

    public static String sanitizeName(String s) {
        if (s == null || s.length() == 0) {return null;}
        // replace percentage by %25 before using it as escaping character
        s = StringUtil.replace(s, "%", "%25");
        // remove slash from name
        s = StringUtil.replace(s, "/", "");
        s = StringUtil.replace(s, "\\", "");
        return s;
    }

    /**
     * Prefix simple inventory Id with type code.
     * @param sType predefined type name inits the prefix
     * @param sId inventory Id without prefix
     * @return vCenter inventory Id with prefix
     */
    public static String prefixWithTypeCode(String sType, String sId) {
        String sPrefix = "";
        // custom code with group
        if (ObjectType.GeneralFolder.toString().equals(sType)) {
            sPrefix += "00";
        } else if (ObjectType.RootFolder.toString().equals(sType) || ObjectType.RootServer.toString().equals(sType)) {
            sPrefix += "01";
        } else if (ObjectType.DataCenter.toString().equals(sType)) {
            sPrefix += "02";
        } else if (ObjectType.VmHiddenFolder.toString().equals(sType)) {
            sPrefix += "99";
        // host type starts with 10
        } else if (ObjectType.HostFolder.toString().equals(sType)) {
            sPrefix += "10";
        } else if (ObjectType.Cluster.toString().equals(sType)) {
            sPrefix += "11";
        } else if (ObjectType.Host.toString().equals(sType)) {
            sPrefix += "12";
        } else if (ObjectType.ResourcePool.toString().equals(sType)) {
            sPrefix += "13";
        } else if (ObjectType.VApp.toString().equals(sType)) {
            sPrefix += "14";
        } else if (ObjectType.Vm.toString().equals(sType) || ObjectType.VddkVm.toString().equals(sType)) {
            sPrefix += "15";
        // vm folder type starts with 20
        } else if (ObjectType.VmFolder.toString().equals(sType)) {
            sPrefix += "20";
        } else if (ObjectType.GeneralVmFolder.toString().equals(sType)) {
            sPrefix += "21";
        } else if (ObjectType.VmTemplate.toString().equals(sType)) {
            sPrefix += "22";
        // datastore type starts with 30
        } else if (ObjectType.DatastoreFolder.toString().equals(sType)) {
            sPrefix += "30";
        } else if (ObjectType.DatastoreCluster.toString().equals(sType)) {
            sPrefix += "31";
        } else if (ObjectType.Datastore.toString().equals(sType)) {
            sPrefix += "32";
        // network type starts with 40
        } else if (ObjectType.NetworkFolder.toString().equals(sType)) {
            sPrefix += "40";
        } else if (ObjectType.SwitchNetwork.toString().equals(sType)) {
            sPrefix += "41";
        } else if (ObjectType.DistributedSwitch.toString().equals(sType)) {
            sPrefix += "42";
        } else if (ObjectType.UplinkPortGroup.toString().equals(sType)) {
            sPrefix += "43";
        } else if (ObjectType.DistributedPortGroup.toString().equals(sType)) {
            sPrefix += "44";
        // settings type starts with 50
        } else if (ObjectType.SettingsFolder.toString().equals(sType)) {
            sPrefix += "50";
        } else if (ObjectType.VCenterLicensing.toString().equals(sType)) {
            sPrefix += "51";
        } else if (ObjectType.VCenterServerSettings.toString().equals(sType)) {
            sPrefix += "52";
        } else if (ObjectType.VCenterCustomAttributes.toString().equals(sType)) {
            sPrefix += "53";
        } else if (ObjectType.VCenterMessageOfTheDay.toString().equals(sType)) {
            sPrefix += "54";
        } else if (ObjectType.VCenterRoles.toString().equals(sType)) {
            sPrefix += "55";
        } else if (ObjectType.VCenterHostProfiles.toString().equals(sType)) {
            sPrefix += "56";
        } else if (ObjectType.VCenterScheduledTasks.toString().equals(sType)) {
            sPrefix += "57";
        }

        if (sPrefix.length() > 0) {
            sPrefix += "-";
        }
        return sPrefix + sId;
    }

    /**
     * Create helper from connection.
     */
    public static InventoryHelper fromConnection(ConnectionBase connection) {
        if (connection instanceof VCenterConnection) {
            return new InventoryHelper((VCenterConnection) connection);
        } else {
            return null;
        }
    }

    /**
     * Create helper for connection.
     */
    private InventoryHelper(VCenterConnection connection) {
        this.connection = connection;
        this.settings = ClientSettings.getInstance();
    }

    /**
     * Get connection.
     */
    public VCenterConnection getConnection() {
        return connection;
    }

    /**
     * Get client settings.
     */
    public ClientSettings getSettings() {
        return settings;
    }

    /**
     * Set event sink.
     */
    public void setEventSink(EventHandler eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * Get event sink.
     */
    public EventHandler getEventSink() {
        return eventSink;
    }

    /**
     * Returns whether the operation is handled or not.
     */
    public boolean isHandled() {
        return handled;
    }

    /**
     * Mark the operation as handled or not.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * Set listener.
     */
    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * Get listener.
     */
    public OperationListener getListener() {
        return listener;
    }

    /**
     * Ask user how to handle duplication.
     */
    public String logDuplicate(String activity, String errCode, String[] resources, boolean option, String fingerPrint) {
        if (listener == null) return null;
        LogEntry entry = new LogEntry("duplicated", null, activity, errCode, resources);
        if (fingerPrint != null) {entry.setFingerPrint(fingerPrint, option);}
        String response = listener.ask(entry);
        if (response == null) {setHandled(true);}
        return response;
    }

    /**
     * Ask user action on a value with duplication.
     */
    public String logWithParams(String activity, String errCode, String[] resources, String question, String fingerPrint, String response, UploadBase[] files, int failed, boolean watched) {
        if (listener == null) return null;
        LogEntry entry = new LogEntry(question, null, activity, errCode, resources);
        entry.setDetails(fingerPrint, response, files, failed, watched);
        String newresponse = listener.ask(entry);
        if (newresponse == null) {setHandled(true);}
        return newresponse;
    }

    /**
     * Generate a log entry.
     */
    public void log(String name, String activity, String errCode, String[] resources) {
        logDetailed(name, activity, errCode, resources, null);
    }

    /**
     * Generate a log entry with fingerprint.
     */
    public void logDetailed(String name, String activity, String errCode, String[] resources, String fingerPrint) {
        LogEntry entry = new LogEntry(name, null, activity, errCode, resources);
        if (fingerPrint != null) {entry.setFingerPrint(fingerPrint, false);}
        if (listener != null) {listener.log(entry);}
        debugPrint("Log - " + entry.toString());
    }

    /**
     * Generate log entry created by exception.
     */
    public void logFault(Exception fault, String name, String activity, String errCode, String[] resources) {
        LogEntry entry = new LogEntry(name, fault, activity, errCode, resources);
        if (listener != null) {listener.log(entry);}
        debugPrint("Log with fault - " + entry.toString());
    }

    /**
     * Generate fault log entry created by exception.
     */
    public void logFailure(Exception fault, String name, String activity, String errCode, String[] resources) {
        LogEntry entry = new LogEntry(name, fault, activity, errCode, resources);
        if (listener != null) {listener.fault(entry);}
        debugPrint("Fault - " + entry.toString());
    }

    /**
     * Update progress.
     */
    public void reportProgress(String info, int progress) {
        if (listener != null) {listener.progress(info, progress);}
        debugPrint("Progress - " + info + " (" + progress + "%)");
    }

    /**
     * Translate key to text.
     */
    public String translate(String key) {
        if (listener != null) {return listener.translate(key);}
        return key;
    }

    /**
     * Check if user cancellation is detected.
     */
    public boolean isCancelled() {
        return listener != null && listener.isCancelled();
    }

    /**
     * Add a name rule.
     */
    public void addNameRule(String applyto, String mapping) {
        NameRule map = NameRule.fromMapping(mapping);
        map.addCondition(applyto, NameRule.MATCH_PARTIAL);

        nameRules.add(map);
    }

    /**
     * Apply name rules.
     */
    public String applyNameRules(String value) {
        if (value != null && nameRules.size() > 0) {
            for (Iterator iter = nameRules.iterator(); iter.hasNext(); ) {
                NameRule rule = (NameRule) iter.next();
                String mapped = (String) rule.lookup(new String[] {value});
                if (mapped != null) {
                    value = StringUtil.replaceLimited(value, rule.getConditions()[0], mapped, 1);
                }
            }
        }
        return value;
    }

    /**
     * Add a custom field rule.
     * The rule matches by the given key and the managed object type.
     */
    public void addCustomFieldRule(String objType, CustomFieldDef customField) {
        NameRule customFieldRule = NameRule.fromCustomField(customField);
        customFieldRule.addCondition(objType, NameRule.MATCH_EXACT);
        customFieldRule.addCondition(customField.getManagedObjectType() == null ? "" : customField.getManagedObjectType(), NameRule.MATCH_EXACT);
        customFieldRules.add(customFieldRule);
    }

    /**
     * Find custom field.
     * Looks up by name and managed object type.
     */
    public CustomFieldDef findCustomField(CustomFieldDef customField) {
        if (customField != null && customFieldRules.size() > 0) {
            String[] params = {customField.getName(), customField.getManagedObjectType() == null ? "" : customField.getManagedObjectType()};
            for (Iterator iter = customFieldRules.iterator(); iter.hasNext(); ) {
                NameRule customFieldRule = (NameRule) iter.next();
                CustomFieldDef mapped = (CustomFieldDef) customFieldRule.lookup(params);
                if (mapped != null) {
                    customField = mapped;
                    break;
                }
            }
        }
        return customField;
    }

    /**
     * Add a role rule.
     */
    public void addRoleRule(String objType, AuthorizationRole role) {
        NameRule roleRule = NameRule.fromRole(role);
        roleRule.addCondition(objType, NameRule.MATCH_EXACT);

        roleRules.add(roleRule);
    }

    /**
     * Find role.
     * Looks up by role name.
     */
    public AuthorizationRole findRole(AuthorizationRole role) {
        if (role != null && roleRules.size() > 0) {
            String[] params = {role.getName()};
            for (Iterator iter = roleRules.iterator(); iter.hasNext(); ) {
                NameRule roleRule = (NameRule) iter.next();
                AuthorizationRole mapped = (AuthorizationRole) roleRule.lookup(params);
                if (mapped != null) {
                    role = mapped;
                    break;
                }
            }
        }
        return role;
    }

    /**
     * Add an entity.
     */
    public void addEntity(ManagedEntity entity) {
        entities.add(entity);
    }

    /**
     * Check whether there is an entity with same MOR.
     */
    public boolean containsEntity(ManagedEntity entity) {
        for (Iterator iter = entities.iterator(); iter.hasNext(); ) {
            ManagedEntity entity2 = (ManagedEntity) iter.next();
            if (entity.getMOR().getType().equals(entity2.getMOR().getType()) && entity.getMOR().getVal().equals(entity2.getMOR().getVal())) {return true;}
        }
        return false;

    }

    /**
     * Get server instance.
     */
    public ServiceInstance getServiceInstance() {
        return getConnection().getServiceInstance();
    }

    /**
     * Get object name of inventory path.
     */
    public String getObjectName(String inventoryPath) {
        return getConnection().getObjectName(inventoryPath);
    }

    /**
     * Get object id of inventory name.
     */
    public String getObjectId(String inventoryName) {
        return getConnection().getObjectId(inventoryName);
    }

    /**
     * Resolve inventory path to name.
     */
    public String resolveObjectName(String inventoryPath) {
        try {
            return getConnection().getObjectName(getConnection().toIdPath(inventoryPath));
        } catch (Exception ex) {
            return inventoryPath;
        }
    }

    /**
     * Resolve inventory path to id.
     */
    public String resolveObjectId(String inventoryName) {
        try {
            return getConnection().getObjectId(getConnection().toNamePath(inventoryName));
        } catch (Exception ex) {
            return inventoryName;
        }
    }

    /**
     * Get entity name.
     */
    public String getEntityName(ManagedEntity entity) {
        // datastore name is taken from its info
        if (entity instanceof Datastore) {
            return ((Datastore) entity).getInfo().getName();
        } else {
            return entity.getName();
        }
    }

    /**
     * Get parent entity.
     * A virtual machine without parent falls back to its resource pool.
     */
    public ManagedEntity getParentEntity(ManagedEntity entity) {
        if (entity == null) return null;

        ManagedEntity parent = null;

        try {
            if (entity instanceof VirtualMachine) {
                if (entity.getParent() == null) {
                    return ((VirtualMachine) entity).getResourcePool();
                }
            }
        } catch (Exception ex) {
            // ignore and fall back to the generic parent lookup
        }

        // do generic for the rest here
        try {
            parent = entity.getParent();
        } catch (Exception ex) {
            parent = null;
        }

        return parent;
    }

    /**
     * Get inventory path of managed entity.
     * Path name uses name instead of id.
     */
    public String getInventoryPath(ManagedEntity entity, boolean nameless) {
        if (entity == null) return null;

        String inventoryPath = "";
        ManagedEntity entityWalk = entity;
        try {
            if (!nameless) {inventoryPath = getEntityName(entityWalk);}

            // a root folder has no parent
            if (entityWalk instanceof Folder && getParentEntity(entityWalk) == null) {inventoryPath = "";}

            // Next walk the parents to get full path
            for (entityWalk = getParentEntity(entityWalk); entityWalk != null; entityWalk = getParentEntity(entityWalk)) {
                // stop at the root folder
                if (getParentEntity(entityWalk) == null) break;

                if (inventoryPath.equals("")) {
                    inventoryPath = getEntityName(entityWalk);
                } else {
                    inventoryPath = getEntityName(entityWalk) + "/" + inventoryPath;
                }
            }

            // append trailing path separator
            if (!inventoryPath.equals("")) {inventoryPath += "/";}

        } catch (Exception ex) {
            inventoryPath = null;
            logFailure(ex, "instanceFault", entity.getClass().getName(), null, new String[] {"getMeInventory", getClass().getName()});
        }

        return inventoryPath;
    }

    /**
     * Find nearest datacenter.
     */
    public Datacenter getDatacenter(ManagedEntity entity) {
        if (entity instanceof Datacenter) {
            return (Datacenter) entity;
        }
        ManagedEntity parent = getParentEntity(entity);
        for (; parent != null; parent = getParentEntity(parent)) {
            if (parent instanceof Datacenter) {
                return (Datacenter) parent;
            }
        }
        return null;
    }

    /**
     * Find nearest virtual app.
     */
    public VirtualApp getVirtualApp(ManagedEntity entity) {
        if (entity instanceof VirtualApp) {
            return (VirtualApp) entity;
        }
        ManagedEntity parent = getParentEntity(entity);
        for (; parent != null; parent = getParentEntity(parent)) {
            if (parent instanceof VirtualApp) {
                return (VirtualApp) parent;
            }
        }
        return null;
    }

    /**
     * Find nearest compute resource.
     */
    public ComputeResource getComputeResource(ManagedEntity entity) {
        if (entity instanceof ComputeResource) {
            return (ComputeResource) entity;
        }
        ManagedEntity parent = getParentEntity(entity);
        for (; parent != null; parent = getParentEntity(parent)) {
            if (parent instanceof ComputeResource) {
                return (ComputeResource) parent;
            }
        }
        return null;
    }

    /**
     * Find managed entity by inventory path.
     * Returns null if the lookup fails.
     */
    public ManagedEntity findByInventoryPath2(String inventoryPath) {
        if (inventoryPath == null) return null;
        try {
            ServiceInstance serviceInstance = getServiceInstance();

            return serviceInstance.getSearchIndex().findByInventoryPath(inventoryPath);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Wait for task completion.
     */
    public boolean waitForTask(Task task) {
        boolean result = false;
        try {
            TaskInfo info;
            while (true) {
                info = task.getTaskInfo();
                if (info.getState() == TaskInfoState.success) {
                    break;
                }
                if (info.getState() == TaskInfoState.error) {
                    break;
                }
                Thread.sleep(1000);
            }
            result = info.getState() == TaskInfoState.success;
        } catch (Exception ex) {
            // treated as failure
        }
        return result;
    }

    /**
     * Get inventory path of managed entity.
     * Path name uses name instead of id.
     */
    public String getPathOf(ManagedEntity entity) {
        return getPathOf(entity, null, null);
    }

    /**
     * Get inventory path of managed entity.
     * Uses the specified path if not empty.
     */
    public String getPathOf(String prefix, ManagedEntity entity) {
        return getPathOf(prefix, entity, null, null);

    }

    /**
     * Get inventory path of managed entity.
     * Path name uses name instead of id.
     */
    public String getPathOf(ManagedEntity entity, ArrayList sources, ArrayList targets) {
        return getPathOf(null, entity, sources, targets);
    }

    /**
     * Get inventory path of managed entity.
     * Uses the specified path if not empty.
     */
    public String getPathOf(String prefix, ManagedEntity entity, ArrayList sources, ArrayList targets) {
        if (entity == null) return null;

        String path = prefix;
        if (path == null || "".equals(path)) {path = getInventoryPath(entity, false);}

        if (sources == null | targets == null) {
            // apply default rule
            sources = new ArrayList();
            targets = new ArrayList();
            // map from entity to target
            getConnection().collectPathRules(entity, sources, targets);
        }

        for (int i = 0; i < sources.size(); i++) {
            // check according to old path
            if (path.startsWith((String) sources.get(i))) {
                path = StringUtil.replaceLimited(path, (String) sources.get(i), (String) targets.get(i), 1);
            }
        }
        path = StringUtil.normalize(path, "");
        return path;
    }

    /**
     * Joins two strings as "<objA> - <objB>".
     */
    public String joinWithDash(String objA, String objB) {
        return objA + " - " + objB;
    }

    /**
     * Collect rename rules for the entity and pass them to the callback.
     */
    public void collectRenames(ChangeCallback callback, ArrayList oldPaths, ArrayList newPaths, ManagedEntity entity) {
        ArrayList poldPaths = new ArrayList();
        ArrayList pnewPaths = new ArrayList();
        if (oldPaths != null && newPaths != null) {
            for (Iterator iter = oldPaths.iterator(); iter.hasNext(); ) {
                poldPaths.add(iter.next());
            }
            for (Iterator iter = newPaths.iterator(); iter.hasNext(); ) {
                pnewPaths.add(iter.next());
            }
        }
        getConnection().collectRenameRules(entity, poldPaths, pnewPaths);
        callback.setRenames(poldPaths, pnewPaths);
    }

    /**
     * Print message if verbose mode is on.
     */
    public void debugPrint(String msg) {
        if (DebugFlags.enabled || verbose) {System.out.println(LogUtil.getPrefix() + msg);}
    }
}
