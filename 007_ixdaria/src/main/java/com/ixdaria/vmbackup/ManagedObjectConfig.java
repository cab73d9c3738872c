/*
 * Base for configurations that back up and restore the custom field values of a vSphere extensible
 * managed object. It also provides read and write helpers that delegate to the inventory's
 * ValueStreamCodec. serialize reads the object's values, drops excluded keys, sorts the rest and
 * writes a count and then the entries. It also keeps those entries in customFields. deserialize
 * reads them back into customFields and the shared entries list. restore writes each kept value
 * back through the CustomFieldsManager. All of this relies on the context given to the constructor
 * for the codec and the service instance.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.util.LogFormatter;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import lombok.SneakyThrows;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public abstract class ManagedObjectConfig implements BackupEventListener, Persistable {

    /**
     * Text appended to a restored name, showing the current local time as year-month-day
     * hours:minutes:seconds.
     */
    public static String getRestoredSuffix() {
        return " (restored at " + LogFormatter.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + ")";
    }

    public abstract ExtensibleManagedObject getManagedObject();

    private VCenterInventory context;
    /**
     * Filled by serialize or deserialize. restore does nothing while it is null.
     */
    private CustomFieldEntry[] customFields;

    /**
     * Subclasses share this list; deserialize appends every custom field entry it reads.
     */
    protected ArrayList entries = new ArrayList();

    protected ManagedObjectConfig(VCenterInventory context) {
        this.context = context;
    }

    protected ServiceInstance getServiceInstance() {
        return context.getServiceInstance();
    }

    protected VCenterInventory getContext() {
        return context;
    }

    protected ValueStreamCodec getSerializer() {
        return context.getValueCodec();
    }

    private void sortByName(ArrayList entries) {
        Collections.sort(entries, new NameComparator(this));
    }

    public void sortByType(ArrayList entries) {
        Collections.sort(entries, new TypeComparator(this));
    }

    /**
     * Writes a count and then the entries. A missing object still writes a count of 0; values that
     * can't be read fail the serialize before the count is written.
     */
    @SneakyThrows
    public void serialize(DataOutput out) {
        CustomFieldValue[] categories;
        ExtensibleManagedObject mo = getManagedObject();

        if (mo == null) {
            writeCount(out, 0);
            return;
        }

        // A failure reading the values fails the serialize rather than writing no custom fields.
        try {
            categories = mo.getValues();
        }
        catch (Exception e) {
            throw new ConfigException("[ExtensibleManagedObjectConfig.serialize] Failed to read custom field values: " + e);
        }

        if (categories == null) {
            writeCount(out, 0);
            return;
        }

        // Keep only the custom fields that are not excluded
        ArrayList selected = new ArrayList();
        for (CustomFieldValue category : categories) {
            if (!(category instanceof CustomFieldStringValue)) {
                // Any value that is not a string value aborts the whole serialize before anything
                // is written.
                throw new ConfigException("[ExtensibleManagedObjectConfig.serialize] Unexpected non CustomFieldStringValue. Class=" + category.getClass().getName());
            }

            if (CustomFieldEntry.isExcluded(getContext(), category.getKey(), getServiceInstance().getCustomFieldsManager()))
                continue;

            selected.add(new CustomFieldEntry(getContext(), (CustomFieldStringValue) category));
        }

        // Collections.sort is stable, so the second sort decides the order. The result is by name,
        // with entries of equal name kept in type order. Entries without exactly one definition go
        // last.
        sortByType(selected);
        sortByName(selected);

        writeCount(out, selected.size());
        // The written entries are kept so a later restore on this instance uses exactly what was
        // serialized.
        customFields = (CustomFieldEntry[]) selected.toArray(new CustomFieldEntry[selected.size()]);
        for (CustomFieldEntry customField : customFields) {
            customField.serialize(out);
        }
    }

    public void deserialize(DataInput in) {
        // A count of 0 or less leaves customFields as it was and adds nothing to entries.
        short numCategories = readCount(in);
        if (numCategories > 0) {
            customFields = new CustomFieldEntry[numCategories];
            for (int i = 0; i < numCategories; i++) {
                customFields[i] = new CustomFieldEntry(getContext(), null);
                customFields[i].deserialize(in);

                entries.add(customFields[i]);
            }
        }
    }

    /**
     * Returns true, doing nothing, when there are no fields, no object, the object is not a
     * ManagedEntity, or there is no CustomFieldsManager. Entries without exactly one definition,
     * or whose definition doesn't resolve, are skipped. It returns false only when the context
     * reports failure after resolving a definition, so later fields are not applied.
     */
    public boolean restore() {
        if (customFields == null)
            return true;

        ExtensibleManagedObject mo = getManagedObject();
        if (mo == null || !(mo instanceof ManagedEntity))
            return true;
        ManagedEntity me = (ManagedEntity) mo;

        CustomFieldsManager cfm = getServiceInstance().getCustomFieldsManager();
        if (cfm == null || customFields == null || customFields.length <= 0)
            return true;

        for (CustomFieldEntry customField : customFields) {
            CustomFieldStringValue value = customField.getValue();
            CustomFieldDef[] defs = customField.getFieldDefs();

            if (defs == null || defs.length != 1)
                continue;

            CustomFieldDef def = getContext().applyFieldDefRules(defs[0]);

            CustomFieldDef apply = CustomFieldEntry.resolveFieldDef(getContext(), cfm, def);
            if (getContext().isFailed()) {
                getContext().logInfo("abort", getContext().joinDescription(CustomFieldEntry.getTypeName(def.getManagedObjectType()), def.getName()), def.getName(), null, null);
                return false;
            }

            if (apply == null)
                continue;

            // The stored key is replaced with the resolved definition's key, so setField uses that
            // key rather than the one captured at backup.
            value.setKey(apply.getKey());

            cfm.setField(me, value.getKey(), value.getValue());
            getContext().logDebug("set CustomFields : " + value.getValue());
        }

        return true;
    }

    /******************** Handy methods below to simplify class field serialization ********************/

    protected void writeBoolean(DataOutput out, boolean value) {
        getSerializer().writeBoolean(out, value);
    }

    protected boolean readBoolean(DataInput in, boolean encoding) {
        return getSerializer().readBoolean(in, encoding);
    }

    protected void writeInt(DataOutput out, int value) {
        getSerializer().writeInt(out, value);
    }

    protected int readInt(DataInput in, int encoding) {
        return getSerializer().readInt(in, encoding);
    }

    protected void writeInteger(DataOutput out, Integer value) {
        getSerializer().writeNullableInt(out, value);
    }

    protected Integer readInteger(DataInput in, Integer encoding) {
        return getSerializer().readNullableInt(in, encoding);
    }

    protected void writeString(DataOutput out, String value) {
        getSerializer().writeString(out, value);
    }

    protected String readString(DataInput in, String encoding) {
        return getSerializer().readString(in, encoding);
    }

    protected void writeObject(DataOutput out, Object value) {
        getSerializer().writeValue(out, value);
    }

    protected Object readObject(DataInput in, Object encoding) {
        return getSerializer().readValue(in, encoding);
    }

    protected void writeCount(DataOutput out, int value) {
        // Counts go through the codec's int-as-short form; readCount returns them as a short.
        getSerializer().writeIntAsShort(out, value);
    }

    protected short readCount(DataInput in) {
        return getSerializer().readIntAsShort(in);
    }

    protected boolean writeObjectIfPresent(DataOutput out, Object value) {
        return getSerializer().writePresenceFlag(out, value);
    }

    protected boolean readFlag(DataInput in) {
        return getSerializer().readPresenceFlag(in);
    }

    protected void writeEnum(DataOutput out, Enum value) {
        getSerializer().writeEnum(out, value);
    }

    /**
     * Reads the ordinal written by writeEnum. Callers map it back, as in ItemType.fromOrdinal.
     */
    protected short readShort(DataInput in) {
        return getSerializer().readEnumOrdinal(in);
    }
}
