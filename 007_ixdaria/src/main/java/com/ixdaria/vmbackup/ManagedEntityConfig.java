/*
 * Serializes vCenter inventory entities into binary records and restores them onto a live
 * inventory. Each record is a 128-byte header (format version, entity type ordinal, body length,
 * CRC32 checksum, name) followed by a body. readEntity parses the header, picks the concrete
 * subclass by type and hands the body to deserialize, while finalizeEntity serializes a live
 * entity and then fills the header in place. On restore, syncEntity reapplies the alarm-actions
 * flag, superclass state, permissions and alarms, asking the context how to handle name clashes;
 * removeConflictingEntity tears down an existing entity tree that occupies the target path.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.AuthorizationManager;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Base of the entity records built in readEntity; subclasses supply the live entity, its type and
 * its child listing, while this class owns the record format, alarm and permission restore and
 * path bookkeeping.
 */
public abstract class ManagedEntityConfig extends ManagedObjectConfig implements BackupEventListener {
    /**
     * Inventory location of the live entity, set by computeEntityId during finalizeEntity and
     * written into the body; it is also the id passed to both fault helpers.
     */
    protected String entityId;
    protected String name;
    protected String displayName;
    /**
     * Header values, either read by readEntity or written by finalizeEntity, which always sets
     * formatVersion to 1.
     */
    protected short formatVersion;
    protected int checksum;
    /**
     * Body length, not counting the 128 header bytes that data also carries.
     */
    protected int dataLength;
    /**
     * The whole record: 128 header bytes followed by the body, which is why deserialization starts
     * at offset HEADER.length.
     */
    protected byte[] data;
    /**
     * Set to the parent's path plus this item's buildPath; setting it also resets inventoryPath to
     * the same value.
     */
    protected String folderPath;
    protected String inventoryPath;
    private boolean alarmActionsEnabled;
    /**
     * Filled either while writing, from the live entity, or while reading, from the record;
     * syncPermissions and syncAlarms treat null as nothing to restore.
     */
    private PermissionItem[] permissions;
    private AlarmConfig[] alarms;

    /**
     * Link to the parent entity; getEntityKey builds the lookup path from it, so without it
     * findEntity and hasEntity work with a null key.
     */
    protected EntityLink entityRef;

    /**
     * True only after finalizeEntity got through serialize without an exception.
     */
    protected boolean saved;

    protected static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * 128 zero bytes, written as a placeholder before the body and later overwritten, and used as
     * the body offset when reading; it must stay the same size as the header buffer in readEntity.
     */
    protected final static byte[] HEADER = new byte[128];
    static {
        for (int i = 0; i < HEADER.length; i++) {
            HEADER[i] = 0;
        }
    }

    /**
     * Stores the header values and the raw record; the body fields stay unset until deserialize
     * runs in readEntity.
     */
    protected ManagedEntityConfig(VCenterInventory aConn,
                                  short aFormatVersion,
                                  int aChecksum,
                                  int aDataLen,
                                  String aName,
                                  byte[] aData) {
        super(aConn);
        formatVersion = aFormatVersion;
        checksum = aChecksum;
        dataLength = aDataLen;
        name = aName;
        data = aData;
    }

    public abstract ManagedEntity getManagedEntity();

    public abstract String getEntityName();

    public String getName2() {
        return name;
    }

    protected void setName(String aName) {
        name = aName;
    }

    public String getDisplayName() {
        // Falls back to the stored name when the display name is null or empty, so matchEntity and
        // getEntityKey still have a name to work with.
        return displayName != null && displayName.length() != 0 ? displayName : getName2();
    }

    public void setDisplayName(String aName) {
        displayName = aName;
    }

    public abstract boolean isValid();

    public abstract boolean checkEntity(ManagedEntity aEntity,
                                        boolean aEntityNeeded,
                                        boolean aisSelectedState);

    public abstract boolean isRestorable();

    public abstract EntityType getEntityType();

    public abstract String getMoType();

    public String getEncodedData() {
        // Encodes the full record, header included, so readFromString can rebuild the same object.
        return ByteArrayUtil.encode(data);
    }

    public static ManagedEntityConfig readFromString(VCenterInventory aConn,
                                                     String aEncoded) throws ConfigException,
            IOException {
        // Inverse of getEncodedData: decode to bytes, then parse them as a full record.
        return readFromBytes(aConn, ByteArrayUtil.decode(aEncoded));
    }

    public static ManagedEntityConfig readFromBytes(VCenterInventory aConn,
                                                    byte[] aData) throws ConfigException,
            IOException {
        // The stream is closed in the finally block even when parsing throws.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(aData));
        try {
            return readEntity(aConn, stream);
        } finally {
            stream.close();
        }
    }

    public static ManagedEntityConfig readEntity(VCenterInventory aConn, DataInput input)
            throws ConfigException,
            IOException {
        // Header layout at fixed offsets: version at 0 (2 bytes), type ordinal at 2 (2 bytes),
        // body length at 4 (4 bytes), checksum at 8 (4 bytes), name from 12. finalizeEntity writes
        // the same layout.
        byte[] header = new byte[128];
        input.readFully(header);

        int headerOffset = 0;

        short formatVersion = ByteUtil.readShort(header, headerOffset, true);
        headerOffset += 2;
        short entityType = ByteUtil.readShort(header, headerOffset, true);
        headerOffset += 2;
        // The stored value is the enum ordinal written by finalizeEntity, so reordering EntityType
        // changes how existing records are read.
        EntityType type = EntityType.fromOrdinal(entityType);
        int dataLen = ByteUtil.readInt(header, headerOffset, true);
        headerOffset += 4;
        int checksum = ByteUtil.readInt(header, headerOffset, true);
        headerOffset += 4;
        StringBuffer nameBuf = new StringBuffer(64);
        StringSplitter.readString(header, headerOffset, true, "UTF8", nameBuf);

        // Rejects negative lengths and any length whose sum with the 128 header bytes would not
        // fit an int array size; for example, a dataLen of -5 or of Integer.MAX_VALUE - 100 throws
        // here before any body byte is read.
        if (dataLen < 0 || dataLen > Integer.MAX_VALUE - header.length) {
            throw new ConfigException("[ManagedEntityConfig.readEntity] Invalid data length, "
                                      + dataLen);
        }

        // The returned array starts with the header just read, so the body begins at offset
        // HEADER.length.
        byte[] data = readData(input, header, dataLen);

        ManagedEntityConfig entityToAdd;
        // Picks the concrete record class from the type; each one gets the same header values and
        // raw data, and any type not listed here ends in a ConfigException.
        if (type == EntityType.DataCenter) {
            entityToAdd = new DataCenterConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.ResourcePool) {
            entityToAdd = new ResourcePoolItem(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VirtualApp) {
            entityToAdd = new VAppConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.ClusterComputeRes) {
            entityToAdd = new ClusterConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.Folder) {
            entityToAdd = new FolderNode(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.HostSystem) {
            entityToAdd = new ComputeResourceNode(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VirtualMachine) {
            entityToAdd = new VmSource(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.Datastore) {
            entityToAdd = new DatastoreConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.Network) {
            entityToAdd = new NetworkItem(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.DistributedVirtualSwitch) {
            entityToAdd = new DvSwitchConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.DistributedVirtualPortGroup) {
            entityToAdd = new DvPortGroupConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.StoragePod) {
            entityToAdd = new StoragePodConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterServerSettings) {
            entityToAdd = new ServerSettingsNode(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterCustomAttributes) {
            entityToAdd = new CustomAttributesConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterMessageOfTheDay) {
            entityToAdd = new MessageOfTheDayConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterLicensing) {
            entityToAdd = new LicensingConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterRoles) {
            entityToAdd = new RolesConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterScheduledTasks) {
            entityToAdd = new ScheduledTasksConfig(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VCenterHostProfiles) {
            entityToAdd = new HostProfileFolderNode(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.VmDrive) {
            entityToAdd = new VirtualDisk2(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else if (type == EntityType.File) {
            entityToAdd = new FileRestoreItem(aConn,
                    formatVersion,
                    checksum,
                    dataLen,
                    nameBuf.toString(),
                    data);
        } else {
            throw new ConfigException("[ManagedEntityConfig.getInstance] Type, "
                                      + type
                                      + ", not supported");
        }

        // Skips the header part of data; for a dataLen of 500 the array holds 628 bytes and
        // deserialize sees exactly the 500 body bytes.
        ByteArrayInputStream bais = new ByteArrayInputStream(data,
                                                             HEADER.length,
                                                             data.length - HEADER.length);
        try {
            DataInputStream stream = new DataInputStream(bais);
            try {
                // deserialize must consume fields in the same order in which writeEntityData and
                // the subclass wrote them.
                entityToAdd.deserialize(stream);
            } finally {
                stream.close();
            }
        } finally {
            bais.close();
        }

        return entityToAdd;
    }

    // reads the entity data in chunks so that memory grows only with the bytes actually present
    private static byte[] readData(DataInput aInput, byte[] aHeader, int aDataLen)
            throws IOException {
        // The chunk is at most 64 KiB; with a dataLen of 0 it is empty, the loop is skipped and
        // only the header is returned.
        byte[] chunk = new byte[Math.min(aDataLen, 65536)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(aHeader.length + chunk.length);
        buffer.write(aHeader);
        int remaining = aDataLen;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the input ends before n bytes, so a truncated
            // record fails instead of yielding short data.
            aInput.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Serializes a live entity into data and fills the header. The body is written behind the
     * 128-byte zero placeholder through a CRC32 stream, so the checksum covers the zero
     * placeholder plus the body, not the final header bytes. Exceptions from naming or serialize
     * are logged and swallowed, leaving data with whatever was written so far and saved false;
     * anything thrown outside that block is rethrown unchecked.
     */
    protected static void finalizeEntity(ManagedEntityConfig aEntity) {
        try {
            // Reset first, so a failed or skipped serialize leaves the flag false.
            aEntity.saved = false;

            ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream(4096);
            try {
                CheckedOutputStream cos = new CheckedOutputStream(tempBuffer, new CRC32());
                try {
                    DataOutputStream stream = new DataOutputStream(cos);
                    try {
                        stream.write(HEADER);

                        try {

                            // The display name is refreshed from the live entity before it serves
                            // as the fallback name and is written into the body.
                            if (aEntity.getManagedEntity() != null) {
                                aEntity.displayName = aEntity.getContext()
                                        .getEntityName(aEntity.getManagedEntity());
                            }

                            // Only a null or empty name is replaced, with the URL-decoded display
                            // name; a name set by the caller is kept.
                            if (aEntity.name == null || aEntity.name.length() == 0) {
                                aEntity.name = VCenterInventory.urlDecode(aEntity.displayName);
                            }

                            // Computed before serialize because writeEntityData writes entityId
                            // into the body.
                            aEntity.entityId = aEntity.computeEntityId();

                            // When shouldSave returns false, only the header placeholder is
                            // written and saved stays false.
                            if (aEntity.shouldSave()) {
                                aEntity.serialize(stream);
                                aEntity.saved = true;
                            }
                        } catch (Exception ex) {
                            aEntity.logFault(ex, "getInstance", null);
                            if (ex.getCause() != null) {
                                ex.getCause().printStackTrace();
                            }
                        }
                    } finally {
                        stream.close();
                    }
                } finally {
                    cos.close();
                }
                // Read after cos is closed, so every buffered byte has passed through the
                // checksum.
                aEntity.checksum = (int) cos.getChecksum().getValue();
            } finally {
                tempBuffer.close();
            }
            aEntity.formatVersion = 1;
            aEntity.data = tempBuffer.toByteArray();
            // Example: a 500-byte body gives data of 628 bytes and a dataLength of 500.
            aEntity.dataLength = aEntity.data.length - HEADER.length;
            int headerOffset = 0;
            // Overwrites the zero placeholder in place. Each write returns the offset of the next
            // field, giving 2, 4, 8 and then 12 for the name, which matches readEntity.
            headerOffset = ByteUtil.writeShort(aEntity.formatVersion, aEntity.data, headerOffset, true);
            headerOffset = ByteUtil.writeShort((short) aEntity.getEntityType().ordinal(), aEntity.data, headerOffset, true);
            headerOffset = ByteUtil.writeInt(aEntity.dataLength, aEntity.data, headerOffset, true);
            headerOffset = ByteUtil.writeInt(aEntity.checksum, aEntity.data, headerOffset, true);
            StringSplitter.writeString(aEntity.name, "UTF8", aEntity.data, headerOffset, true);
        } catch (Throwable t) {
            // sneakyThrow never returns normally; the throw statement only lets this catch block
            // end without a value.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void serialize(DataOutput aOut) {
        // Uses the live entity for the parent link, the alarms and the permissions; through
        // writeEntityData a subclass can pass a different entity for each of these.
        ManagedEntity ent = getManagedEntity();
        writeEntityData(aOut, ent, ent, ent);
    }

    /**
     * Body order: display name, entity id, presence flag plus parent link, alarm-actions flag,
     * superclass state, alarms, permissions. deserialize reads the same order, so the two must
     * change together.
     */
    protected void writeEntityData(DataOutput aOut,
                                   ManagedEntity aEntityAsRef,
                                   ManagedEntity aAlarmEntity,
                                   ManagedEntity aPermissionEntity) {
        writeString(aOut, displayName);
        writeString(aOut, entityId);
        // The parent link is only written when aEntityAsRef is present; deserialize checks a flag
        // at this position with readFlag before reading the link.
        if (writeObjectIfPresent(aOut, aEntityAsRef)) {
            entityRef = new EntityLink(getContext(), getContext().getParentEntity(aEntityAsRef));
            entityRef.writeState(aOut);
        }

        // These are the values written when the entity is absent or the queries fail: actions off
        // and no alarms.
        alarmActionsEnabled = false;
        Alarm[] alarms = null;
        Permission[] permissions = null;
        if (aAlarmEntity != null) {
            try {
                // A failure here is ignored and leaves the flag false.
                alarmActionsEnabled = aAlarmEntity.getAlarmActionEabled();
            } catch (Exception ex) {
            }
            AlarmManager alarmMgr = getServiceInstance().getAlarmManager();
            try {
                // A failing lookup is treated as no alarms, which writeAlarms saves as a count of
                // 0.
                alarms = alarmMgr.getAlarm(aAlarmEntity);
            } catch (Exception ex) {
                alarms = null;
            }
        }
        if (aPermissionEntity != null) {
            permissions = aPermissionEntity.getPermission();
        }
        writeBoolean(aOut, alarmActionsEnabled);

        // Superclass state sits between the alarm-actions flag and the alarm list, and its
        // position must match deserialize.
        super.serialize(aOut);

        writeAlarms(aOut, alarms);
        writePermissions(aOut, permissions);
    }

    @Override
    public void deserialize(DataInput aIn) {
        displayName = readString(aIn, null);
        entityId = readString(aIn, null);
        // The parent link goes into entries so that isAllValid checks it together with the alarms
        // and permissions read below.
        if (readFlag(aIn)) {
            entityRef = new EntityLink(getContext(), null);
            entityRef.readState(aIn);
            entries.add(entityRef);
        }
        alarmActionsEnabled = readBoolean(aIn, false);

        super.deserialize(aIn);

        readAlarms(aIn, null);
        readPermissions(aIn, null);
    }

    /**
     * Restores onto the live entity, using it both as the alarm target and as the permission
     * target; returns false if any restore stage fails.
     */
    public boolean isInSync() {
        ManagedEntity ent = getManagedEntity();
        return syncEntity(ent, ent);
    }

    /**
     * Writes a count of 0 for null. Otherwise it sorts with AlarmComparator, so the saved order is
     * the comparator's, writes each alarm's state and keeps the AlarmConfig copies in the alarms
     * field for later use.
     */
    private void writeAlarms(DataOutput aOut, Alarm[] aAlarms) {
        if (aAlarms == null) {
            writeCount(aOut, 0);
            return;
        }

        Alarm[] alarmsToSave = sortAlarms(aAlarms);

        writeCount(aOut, alarmsToSave.length);
        alarms = new AlarmConfig[alarmsToSave.length];
        for (int i = 0; i < alarmsToSave.length; i++) {
            Alarm alarm = alarmsToSave[i];
            AlarmConfig alarmConfig = new AlarmConfig(getContext(), alarm.getAlarmInfo());
            alarmConfig.writeState(aOut);
            alarms[i] = alarmConfig;
        }
    }

    /**
     * A count of zero or less leaves the alarms field untouched, so on a freshly read record
     * syncAlarms has nothing to restore.
     */
    private void readAlarms(DataInput aIn, Alarm[] aAlarms) {
        short count = readCount(aIn);
        if (count > 0) {
            alarms = new AlarmConfig[count];
            for (int i = 0; i < count; i++) {
                alarms[i] = new AlarmConfig(getContext(), null);
                alarms[i].readState(aIn);

                entries.add(alarms[i]);
            }
        }
    }

    /**
     * Restore order: alarm-actions flag, superclass restore, permissions, then alarms. Each later
     * stage runs only if the previous one returned true, so a refused permission step keeps any
     * alarm from being created.
     */
    protected boolean syncEntity(ManagedEntity aEntity, ManagedEntity aPermissionEntity) {
        AlarmManager alarmMgr = getServiceInstance().getAlarmManager();
        try {
            // Failures while checking or setting the flag are ignored; only a differing value
            // triggers a change.
            if (alarmActionsEnabled != aEntity.getAlarmActionEabled()) {
                alarmMgr.enableAlarmActions(aEntity, alarmActionsEnabled);
            }
        } catch (Exception ex) {
        }

        boolean restored = restore();

        if (restored) {
            restored = syncPermissions(aPermissionEntity);
        }
        if (restored) {
            restored = syncAlarms(aEntity);
        }
        return restored;
    }

    /**
     * Returns a sorted copy and leaves the given array unchanged; null passes through.
     */
    private Alarm[] sortAlarms(Alarm[] aAlarms) {
        if (aAlarms != null) {
            ArrayList alarms = new ArrayList();
            for (Alarm a : aAlarms) {
                alarms.add(a);
            }
            sortAlarmList(alarms);
            aAlarms = (Alarm[]) alarms.toArray(new Alarm[alarms.size()]);
        }
        return aAlarms;
    }

    private void sortAlarmList(ArrayList aAlarms) {
        Collections.sort(aAlarms, new AlarmComparator(this));
    }

    /**
     * Recreates each saved alarm on the entity, first checking for a same-named alarm on the
     * entity, then among the global alarms. A clash is resolved by the answer from queryLog:
     * rename creates a copy under a generated name, overwrite replaces the existing alarm, and any
     * other answer, null included, returns false and skips the remaining alarms. Failures of a
     * single create, reconfigure or remove call are reported and the loop goes on.
     */
    private boolean syncAlarms(ManagedEntity aEntity) {
        if (alarms == null) {
            return true;
        }
        try {
            AlarmManager alarmMgr = getServiceInstance().getAlarmManager();
            // Fetched once with a null entity and not refreshed inside the loop, unlike the
            // entity's own alarms below.
            Alarm[] globalAlarms = alarmMgr.getAlarm(null);
            if (globalAlarms == null) {
                globalAlarms = new Alarm[0];
            }

            for (int i = 0; i < alarms.length; i++) {
                // Refetched on every pass, so alarms created for earlier entries are seen when a
                // later entry has the same name.
                Alarm[] objectAlarms = alarmMgr.getAlarm(aEntity);
                if (objectAlarms == null) {
                    objectAlarms = new Alarm[0];
                }

                AlarmConfig alarmCfg = alarms[i];
                AlarmSpec alarmSpec = alarmCfg.getAlarmSpec();
                String alarmName = alarmSpec.getName();

                // an alarm already defined on the entity is only handled if it differs
                boolean foundOnEntity = false;
                for (Alarm a : objectAlarms) {
                    AlarmInfo aia = a.getAlarmInfo();
                    if (aia.getName().equals(alarmName)) {
                        foundOnEntity = true;
                        // An identical alarm is left alone; only a differing definition prompts
                        // for rename or overwrite.
                        if (!alarmCfg.matches(new AlarmConfig(getContext(), aia))) {
                            String nameInFile = alarmSpec.getName();
                            // The generated name is only used when the answer is rename.
                            String name = getContext().getConnection().generateNewName(nameInFile);

                            String option = getContext().queryLog(getContext()
                                                                          .joinDescription("Alarm",
                                                                                           nameInFile),
                                                                  nameInFile,
                                                                  name,
                                                                  null,
                                                                  true);
                            if ("rename".equals(option)) {
                                alarmSpec.setName(name);
                                getContext().logInfo("rename",
                                                     getContext().joinDescription("Alarm",
                                                                                  nameInFile),
                                                     nameInFile,
                                                     name,
                                                     null);
                                try {
                                    alarmMgr.createAlarm(aEntity, alarmSpec);
                                } catch (Exception ex) {
                                    reportFault(ex, "createAlarm", alarmSpec.getName());
                                }
                            } else if ("overwrite".equals(option)) {
                                try {
                                    // Copies the existing alarm's system name into the spec before
                                    // reconfiguring that alarm in place.
                                    alarmSpec.setSystemName(aia.getSystemName());
                                    a.reconfigureAlarm(alarmSpec);
                                } catch (Exception ex) {
                                    reportFault(ex, "reconfigAlarm", alarmName);
                                }
                            } else {
                                return false;
                            }
                        }
                        break;
                    }
                }
                // An alarm found on the entity, changed or not, never goes on to the global check.
                if (foundOnEntity) {
                    continue;
                }

                boolean foundGlobal = false;
                for (Alarm a : globalAlarms) {
                    AlarmInfo gai = a.getAlarmInfo();
                    // Any same-named global alarm prompts, even when its definition matches,
                    // because no comparison is made here.
                    if (gai.getName().equals(alarmName)) {
                        foundGlobal = true;
                        String nameInFile = alarmSpec.getName();
                        String name = getContext().getConnection().generateNewName(nameInFile);

                        String option = getContext().queryLog(getContext()
                                                                      .joinDescription("Alarm",
                                                                                       nameInFile),
                                                              nameInFile,
                                                              name,
                                                              null,
                                                              true);
                        boolean create = true;
                        if ("rename".equals(option)) {
                            alarmSpec.setName(name);
                            getContext().logInfo("rename",
                                                 getContext().joinDescription("Alarm", nameInFile),
                                                 nameInFile,
                                                 name,
                                                 null);
                        } else if ("overwrite".equals(option)) {
                            // If removing the global alarm fails, create is cleared and no new
                            // alarm is made for this entry.
                            try {
                                a.removeAlarm();
                            } catch (Exception ex) {
                                reportFault(ex, "removeAlarm", gai.getName());
                                create = false;
                            }
                        } else {
                            return false;
                        }
                        if (create) {
                            try {
                                alarmMgr.createAlarm(aEntity, alarmSpec);
                            } catch (Exception ex) {
                                reportFault(ex, "createAlarm", alarmSpec.getName());
                            }
                        }
                        break;
                    }
                }
                if (foundGlobal) {
                    continue;
                }

                // No clash was found, so the alarm is created directly.
                try {
                    alarmMgr.createAlarm(aEntity, alarmSpec);
                } catch (Exception ex) {
                    reportFault(ex, "createAlarm", alarmSpec.getName());
                }
            }
        } catch (Exception ex) {
            // Any other failure, such as fetching the alarm lists, aborts the restore and returns
            // false.
            reportFault(ex, "syncAlarms", getDisplayName());
            return false;
        }
        return true;
    }

    /**
     * Writes a count of 0 for null. Otherwise each Permission is wrapped in a PermissionItem,
     * whose state is written and which is kept in the permissions field; an empty array writes 0
     * and leaves the field as it was.
     */
    private void writePermissions(DataOutput aOut, Permission[] aPermissions) {
        if (aPermissions == null) {
            writeCount(aOut, 0);
            return;
        }

        writeCount(aOut, aPermissions.length);

        if (aPermissions.length > 0) {
            permissions = new PermissionItem[aPermissions.length];
            for (int i = 0; i < aPermissions.length; i++) {
                Permission permission = aPermissions[i];
                permissions[i] = new PermissionItem(getContext(), permission);
                permissions[i].writeState(aOut);
            }
        }
    }

    /**
     * Mirror of writePermissions; each item is also added to entries so that isAllValid covers it.
     */
    private void readPermissions(DataInput aIn, Permission[] aPermissions) {
        short count = readCount(aIn);
        if (count > 0) {
            permissions = new PermissionItem[count];
            for (int i = 0; i < count; i++) {
                permissions[i] = new PermissionItem(getContext(), null);
                permissions[i].readState(aIn);

                entries.add(permissions[i]);
            }
        }
    }

    /**
     * First maps each saved permission's role with syncPermission and returns false as soon as one
     * mapping aborts. Then it applies the enabled permissions in two passes: role id -1 first, and
     * only when the entity lacks a permission with the same principal and role id, then all others
     * unconditionally. A failed setEntityPermissions call is reported and does not change the
     * result.
     */
    private boolean syncPermissions(ManagedEntity aEntity) {
        if (permissions == null) {
            return true;
        }

        AuthorizationManager authMgr = getServiceInstance().getAuthorizationManager();

        ArrayList enabledPermissions = new ArrayList();
        for (PermissionItem permItem : permissions) {
            if (!syncPermission(authMgr, permItem)) {
                return false;
            }
            if (permItem.isEnabled()) {
                enabledPermissions.add(permItem.getPermission());
            }
        }

        // Read once before any change, so permissions added below are not part of the comparison.
        Permission[] origPermissions = aEntity.getPermission();

        // first add the permissions with role id -1 that are not yet on the entity
        for (Permission p : (ArrayList<Permission>) enabledPermissions) {
            // By this point the role ids have already been replaced by syncPermission with the ids
            // returned by addRole.
            if (p.getRoleId() != -1) {
                continue;
            }
            boolean isNewPermisson = true;
            for (int i = 0; origPermissions != null && i < origPermissions.length; i++) {
                if (p.getPrincipal().equals(origPermissions[i].getPrincipal())
                    && p.getRoleId() == origPermissions[i].getRoleId()) {
                    isNewPermisson = false;
                    break;
                }
            }

            if (isNewPermisson) {
                try {
                    authMgr.setEntityPermissions(aEntity, new Permission[]{p});
                } catch (Exception ex) {
                    reportFault(ex, "setEntityPermission (Admin)", "");
                }
            }
        }

        // then add all other permissions
        for (Permission p : (ArrayList<Permission>) enabledPermissions) {
            if (p.getRoleId() == -1) {
                continue;
            }

            try {
                authMgr.setEntityPermissions(aEntity, new Permission[]{p});
            } catch (Exception ex) {
                reportFault(ex, "setEntityPermission", "");
            }
        }

        return true;
    }

    /**
     * Returns false only when the context reports a failure after adding the role. Items without a
     * permission, or without exactly one role, pass with true and keep their enabled state.
     * Otherwise the role goes through applyRoleRules and addRole; a returned id replaces the
     * permission's role id and enables it, while a null id disables it so syncPermissions skips
     * it.
     */
    private boolean syncPermission(AuthorizationManager aAuthMgr, PermissionItem aPermissionItem) {
        Permission permission = aPermissionItem.getPermission();
        if (permission == null) {
            return true;
        }
        AuthorizationRole[] roles = aPermissionItem.getRoles();
        if (roles == null || roles.length != 1) {
            return true;
        }

        AuthorizationRole role = getContext().applyRoleRules(roles[0]);
        Integer roleid = PermissionItem.addRole(getContext(), aAuthMgr, role);
        if (getContext().isFailed()) {
            getContext().logInfo("abort",
                                 getContext().joinDescription("Roles", role.getName()),
                                 role.getName(),
                                 null,
                                 null);
            return false;
        } else if (roleid != null) {
            permission.setRoleId(roleid);
            aPermissionItem.setEnabled(true);
        } else {
            aPermissionItem.setEnabled(false);
        }

        return true;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Passing null to setInventoryPath copies the new folder path, so a distinct inventory path
     * has to be set after the folder path.
     */
    protected void setFolderPath(String aFolderPath) {
        folderPath = aFolderPath;
        setInventoryPath(null);
    }

    /**
     * The child's path is this path, a slash, then the child's buildPath; with no parent path, it
     * is the child's buildPath alone. Example: parent path A and child buildPath X give A/X.
     */
    protected void assignFolderPath(ManagedEntityConfig aItem) {
        if (aItem == null) {
            return;
        }

        String parentPath = getFolderPath();
        String prefix = "";
        if (parentPath != null && parentPath.length() > 0) {
            prefix = parentPath + '/';
        }

        aItem.setFolderPath(prefix + aItem.buildPath());
    }

    protected String getLabel2() {
        return getDisplayName();
    }

    protected String getInventoryPath() {
        return inventoryPath;
    }

    protected void setInventoryPath(String aInventoryPath) {
        // null means the inventory path follows the folder path.
        if (aInventoryPath == null) {
            inventoryPath = getFolderPath();
        } else {
            inventoryPath = aInventoryPath;
        }
    }

    /**
     * Same scheme as assignFolderPath, but based on this item's inventory path.
     */
    protected void assignInventoryPath(ManagedEntityConfig aItem) {
        if (aItem == null) {
            return;
        }

        String parentPath = getInventoryPath();
        String prefix = "";
        if (parentPath != null && parentPath.length() > 0) {
            prefix = parentPath + '/';
        }

        aItem.setInventoryPath(prefix + aItem.buildPath());
    }

    public String buildPath() {
        getContext();
        return VCenterInventory.prefixWithTypeCode(getEntityName(), getLabel2());
    }

    /**
     * Lists the children with settings included and assigns the folder path before the inventory
     * path, because setFolderPath resets the inventory path. The list is then sorted with
     * ChildComparator; returns null if listEntities does.
     */
    public Collection getChildren() {
        ArrayList col = listEntities(true);
        if (col != null) {
            for (Object o : col) {
                ManagedEntityConfig item = (ManagedEntityConfig) o;

                assignFolderPath(item);
                assignInventoryPath(item);
            }

            sortByName(col);
        }

        return col;
    }

    public abstract ArrayList listEntities(boolean aIncludingSettings);

    protected void sortByName(ArrayList aList) {
        Collections.sort(aList, new ChildComparator(this));
    }

    public boolean hasNoChildren() {
        // Counts the entities listed without settings; a null or empty list means no children.
        Collection collection = listEntities(false);
        return collection == null || collection.size() == 0;
    }

    public boolean isSelected() {
        return true;
    }

    public abstract boolean matchesEntity(ManagedEntity aEntity);

    /**
     * Searches below aFrom by this record's managed object type and the given name. A search error
     * gives null, and a found entity is still rejected unless its name equals the display name.
     */
    protected ManagedEntity searchEntity(ManagedEntity aFrom, String aName) {
        ManagedEntity result = null;

        InventoryNavigator nav = new InventoryNavigator(aFrom);
        try {
            result = nav.searchManagedEntity(getMoType(), aName);
        } catch (Exception ex) {
        }
        return matchEntity(result);
    }

    public ManagedEntity matchEntity(ManagedEntity aResult) {
        // Compares the context's name for the entity with getDisplayName; null input gives null.
        if (aResult != null && getContext().getEntityName(aResult).equals(getDisplayName())) {
            return aResult;
        }
        return null;
    }

    public ManagedEntity findEntity() {
        return matchEntity(getContext().findEntityByPath(getEntityKey()));
    }

    /**
     * Returns the entity at this record's key path only when its name differs from the display
     * name; a matching or missing entity gives null.
     */
    protected ManagedEntity findOrphanEntity() {
        ManagedEntity result = getContext().findEntityByPath(getEntityKey());
        return result != null && matchEntity(result) == null ? result : null;
    }

    protected ManagedEntity getResolvedEntity() {
        if (entityRef != null) {
            return entityRef.getEntity();
        }
        return null;
    }

    /**
     * Built from the parent link and the display name; it is null when there is no link, and
     * findEntity, findOrphanEntity and hasEntity pass it on as it is.
     */
    public String getEntityKey() {
        if (entityRef != null) {
            return entityRef.prefixPath(getDisplayName());
        }
        return null;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * null when there is no live entity.
     */
    protected String computeEntityId() {
        ManagedEntity entity = getManagedEntity();
        if (entity != null) {
            return getContext().getInventoryLocation(entity);
        }
        return null;
    }

    public boolean hasEntity() {
        return getContext().findEntityByPath(getEntityKey()) != null;
    }

    public boolean isReadOnly() {
        return true;
    }

    public boolean isReadOnly2() {
        return false;
    }

    public DiskType getSyncMode() {
        return DiskType.None;
    }

    public String getDescription() {
        return "";
    }

    public boolean hasExistingEntity() {
        return findOrphanEntity() != null;
    }

    /**
     * Removes the mismatching entity found at the key path; returns true when there is none.
     */
    public boolean resolveConflicts() {
        ManagedEntity entity = findOrphanEntity();
        return removeConflictingEntity(entity, true);
    }

    /**
     * Recursively clears an entity tree, then destroys its root with destroy_Task. Containers
     * first recurse into their children with firstLevel false and ignore the children's results; a
     * failure while listing children is reported and does not stop the destroy. Virtual machines,
     * datastores and networks return true without being destroyed, and hosts are disconnected
     * before being destroyed.
     */
    protected boolean removeConflictingEntity(ManagedEntity entity, boolean firstLevel) {
        if (entity == null) {
            return true;
        }

        // Datacenter children live in four separate folders; each is cleared in its own try block,
        // so a failure in one still lets the others run.
        if (entity instanceof Datacenter) {
            try {
                ManagedEntity[] children = ((Datacenter) entity).getHostFolder().getChildEntity();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Datacenter Host Folder");
            }
            try {
                ManagedEntity[] children = ((Datacenter) entity).getVmFolder().getChildEntity();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Datacenter Vm Folder");
            }
            try {
                ManagedEntity[] children = ((Datacenter) entity).getDatastoreFolder()
                        .getChildEntity();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Datacenter Datastore Folder");
            }
            try {
                ManagedEntity[] children = ((Datacenter) entity).getNetworkFolder()
                        .getChildEntity();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Datacenter Network Folder");
            }
        } else if (entity instanceof Folder) {
            try {
                ManagedEntity[] children = ((Folder) entity).getChildEntity();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Folder");
            }
        } else if (entity instanceof ClusterComputeResource) {
            // Checked before ComputeResource because a cluster is also a ComputeResource and would
            // otherwise take that branch.
            try {
                ResourcePool[] children = ((ClusterComputeResource) entity).getResourcePool()
                        .getResourcePools();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Cluster ResPool");
            }
            try {
                HostSystem[] children = ((ClusterComputeResource) entity).getHosts();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Cluster Host");
            }
        } else if (entity instanceof ComputeResource) {
            try {
                HostSystem[] children = ((ComputeResource) entity).getHosts();
                for (int i = 0; children != null && i < children.length; i++) {
                    // Each host's disconnect task is awaited before the next host is handled.
                    Task t = children[i].disconnectHost();
                    getContext().waitForTaskSuccess(t);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "ComputeResource Disconnect Host");
            }
        } else if (entity instanceof HostSystem) {
            try {
                Task t = ((HostSystem) entity).disconnectHost();
                getContext().waitForTaskSuccess(t);
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "Disconnect Host");
            }
        } else if (entity instanceof ResourcePool) {
            try {
                ResourcePool[] children = ((ResourcePool) entity).getResourcePools();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "ResourcePool ResPool");
            }
            try {
                VirtualMachine[] children = ((ResourcePool) entity).getVMs();
                for (int i = 0; children != null && i < children.length; i++) {
                    removeConflictingEntity(children[i], false);
                }
            } catch (Exception ex) {
                reportFault(ex, "removeChildConflict", "ResourcePool Vm");
            }
        } else if (entity instanceof VirtualMachine) {
            try {
                // A VM at the top of the conflict is unregistered once any hold on it is released;
                // a VM inside a container being removed is instead moved into its compute
                // resource's root resource pool, keeping it registered.
                if (firstLevel) {
                    VirtualMachine vm = (VirtualMachine) entity;
                    if (getContext().getConnection().isInUse(vm)) {
                        getContext().getConnection().release(vm);
                    }
                    vm.unregisterVM();
                } else {
                    getContext()
                            .getComputeResource(entity)
                            .getResourcePool()
                            .moveIntoResourcePool(new ManagedEntity[]{entity});
                }
            } catch (Exception ex) {
                // Errors here are not reported and still count as success.
                return true;
            }
            return true;
        } else if (entity instanceof Datastore || entity instanceof Network) {
            return true;
        }

        try {
            // Reached by datacenters, folders, clusters, compute resources, hosts, resource pools
            // and any other entity type not handled above; a failed destroy is reported and
            // returns false.
            return getContext().waitForTaskSuccess(entity.destroy_Task());
        } catch (Exception ex) {
            reportFault(ex, "removeConflict", getContext().getEntityName(entity));
            return false;
        }
    }

    public boolean shouldSave() {
        return true;
    }

    public boolean isExcluded() {
        return false;
    }

    public String getTitle() {
        return getLabel2();
    }

    /**
     * Like getChildren, but for sub-items, which must all be FileRestoreItem objects; the default
     * listSubItems returns null, so this returns null unless a subclass supplies items.
     */
    public ArrayList getSortedSubItems() {
        ArrayList col = listSubItems();
        if (col != null) {
            for (Object o : col) {
                FileRestoreItem item = (FileRestoreItem) o;

                assignFolderPath(item);
                assignInventoryPath(item);
            }

            sortSubItems(col);
        }

        return col;
    }

    protected ArrayList listSubItems() {
        return null;
    }

    protected void sortSubItems(ArrayList aList) {
        Collections.sort(aList, new SubItemComparator(this));
    }

    public boolean applyFilter(boolean aIncludeAll) {
        return aIncludeAll;
    }

    public String getPath() {
        return getFolderPath();
    }

    public String getDistinctInventoryPath() {
        // Returns the inventory path only when it differs from the folder path, otherwise null.
        return !getFolderPath().equals(getInventoryPath()) ? getInventoryPath() : null;
    }

    public boolean isAllValid() {
        boolean allValid = true;
        // Once an item is invalid, the && skips isItemValid for the remaining entries.
        for (BaseItem item : (ArrayList<BaseItem>) entries) {
            allValid = allValid && item.isItemValid();
        }
        return allValid;
    }

    public boolean isSavedSuccessfully() {
        return saved;
    }

    /**
     * Copies both fields directly, without the inventory path reset that setFolderPath performs.
     */
    public void copyPathsFrom(ManagedEntityConfig aOther) {
        folderPath = aOther.folderPath;
        inventoryPath = aOther.inventoryPath;
    }

    /**
     * The order matters. The name is set before finalizeEntity so that it goes into the header,
     * and buildPath runs afterwards because it uses the display name that finalizeEntity fills.
     * The folder path set last also resets the inventory path, and a null source leaves the name
     * null, so finalizeEntity falls back to the decoded display name.
     */
    protected void initialize(ConfigSource aSource) {
        String entityName = null;
        if (aSource != null) {
            entityName = aSource.getName();
        }

        setName(entityName);
        finalizeEntity(this);

        setFolderPath(buildPath());
    }

    protected void logListError(Exception aEx, String aType) {
        logFault(aEx, "list", aType);
    }

    protected void logCreateError(Exception aEx, String aType) {
        reportFault(aEx, "createEntity", aType);
    }

    protected void logConfigError(Exception aEx, String aType) {
        reportFault(aEx, "configEntity", aType);
    }

    /**
     * Both fault helpers pass the entity id, the stored name and an array of action, runtime class
     * name and object name; this one goes through logWithFault, reportFault through logFault.
     */
    protected void logFault(Exception aEx, String aAction, String aObjectName) {
        getContext().logWithFault(aEx,
                      "fault",
                      getEntityId(),
                      getName2(),
                      new String[]{aAction, getClass().getName(), aObjectName});
    }

    protected void reportFault(Exception aEx, String aAction, String aObjectName) {
        getContext().logFault(aEx,
                      "fault",
                      getEntityId(),
                      getName2(),
                      new String[]{aAction, getClass().getName(), aObjectName});
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
        // The cast to T is unchecked at runtime, so the original exception, checked or not,
        // propagates unchanged to callers such as finalizeEntity.
        throw (T) aThrown;
    }
}
