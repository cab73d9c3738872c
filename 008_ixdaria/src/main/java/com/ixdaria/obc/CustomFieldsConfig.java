/*
 * Captures the string custom field values of a managed object, writes them to a stream, reads them
 * back, and applies them to a server entity on restore. serialize takes the values from
 * getManagedObject, wraps each one in a CustomFieldEntry and sorts the list. It then writes a
 * count followed by each entry. deserialize reads the same layout into customFields, and
 * applyCustomFields later uses that array. Subclasses supply the managed object, and every read or
 * write helper goes through the StreamCodec of the shared ConnectionContext.
 */
package com.ixdaria.obc;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public abstract class CustomFieldsConfig implements ConfigSerializable, Restorable {
	/**
	 * Filled by serialize or deserialize; applyCustomFields reads it and does nothing while it is
	 * still null.
	 */
	private CustomFieldEntry[] customFields;
	private ConnectionContext context;
	/**
	 * Each deserialize call appends every entry it reads, so entries from earlier calls stay in
	 * the list.
	 */
	protected ArrayList loadedFields = new ArrayList();

	public abstract ExtensibleManagedObject getManagedObject();


	protected CustomFieldsConfig(ConnectionContext context) {
		this.context = context;
	} // constructor


	protected ServiceInstance getServiceInstance() {
		return context.getServiceInstance();
	}


	protected ConnectionContext getContext() {
		return this.context;
	}


	protected StreamCodec getStreamCodec() {
		return this.context.getStreamCodec();
	}


	// sort the CustomFieldEntry by name
	private void sortByName(ArrayList list) {
		Collections.sort(list, new CustomFieldNameComparator(this));
	} // sortByName


	/**
	 * Used before sortByName in serialize; because Collections.sort is stable, entries with equal
	 * names keep the type order set here.
	 */
	public void sortByType(ArrayList list) {
		Collections.sort(list, new CustomFieldTypeComparator(this));
	} // sortByType


	//	DataFormat:
	//		<Count>	: number of fields
	//		<Field>	: one entry for each field

	public void serialize(DataOutput out) {
		ExtensibleManagedObject entity = getManagedObject();

		if (entity == null) {
			// nothing to read from: write an empty list
			writeCount(out, 0);
			return;
		}

		CustomFieldValue[] fields;
		try {
			// A failed read is thrown before the count is written, so no list is written.
			fields = entity.getValues();
		} catch (Exception e) {
			// Only the message text of the cause is kept in the new exception.
			throw new SerializeException("[ExtensibleManagedObjectConfig.serialize] Failed to read custom field values: " + e);
		}

		if (fields == null) {
			// no values available: write an empty list
			writeCount(out, 0);
			return;
		}

		ArrayList list = new ArrayList();
		for (CustomFieldValue field : fields) {
			if (field instanceof CustomFieldStringValue) {
				// Any value that is not a CustomFieldStringValue aborts the whole call before the
				// count is written, so a failure leaves no partial list in the output.
				list.add(new CustomFieldEntry(getContext(), (CustomFieldStringValue)field));
			} else {
				String errMsg = "[ExtensibleManagedObjectConfig.serialize] Unexpected non CustomFieldStringValue. Class=" + field.getClass().getName();
				throw new SerializeException(errMsg);
			} // if...else
		} // for

		// The result is ordered by name, with ties broken by type. For example, (Host,"b"),
		// (Folder,"a") and (Host,"a") end up as (Folder,"a"), (Host,"a"), (Host,"b").
		sortByType(list);
		sortByName(list);

		writeCount(out, list.size());

		customFields = new CustomFieldEntry[list.size()];
		customFields = (CustomFieldEntry[])list.toArray(customFields);
		for (CustomFieldEntry field : customFields) {
			field.serialize(out);
		} // for
	} // serialize


	public void deserialize(DataInput in) {
		// A count of zero or less reads no entries and leaves customFields as it was.
		short count = readCount(in);
		if (count > 0) {
			customFields = new CustomFieldEntry[count];
			for (int idx = 0; idx < count; idx++) {
				// The entry is created without a value; deserialize fills it from the stream in
				// the same order that serialize wrote it.
				customFields[idx] = new CustomFieldEntry(getContext(), null);
				customFields[idx].deserialize(in);
				loadedFields.add(customFields[idx]);
			} // for
		} // if
	} // deserialize



	/**
	 * Lombok lets checked exceptions from the server calls propagate without being declared.
	 */
	@lombok.SneakyThrows
	public boolean applyCustomFields() {
		if (customFields == null) return true;

		ExtensibleManagedObject entity = getManagedObject();
		// Returns true, meaning nothing failed, whenever there is nothing to apply. It returns
		// false only when the context reports an abort.
		if (entity == null || !(entity instanceof ManagedEntity)) return true;

		ManagedEntity managedEntity = (ManagedEntity)entity;
		CustomFieldsManager customFieldsManager = getServiceInstance().getCustomFieldsManager();
		if (customFieldsManager == null) return true;
		if (customFields != null && customFields.length > 0) {
			for (CustomFieldEntry entityCustomField : customFields) {
				CustomFieldStringValue field = entityCustomField.getValue();
				CustomFieldDef[] def = entityCustomField.getDefinitions();

				// check if it has exactly 1 item
				if (def != null && def.length == 1) {
					// Entries without exactly one definition are skipped. The saved definition is
					// first resolved through the context and then matched to a server definition,
					// which may be created by ensureFieldDef.
					CustomFieldDef definition = getContext().resolveFieldDef(def[0]);

					// match the definition against the server's custom fields
					CustomFieldDef serverDefinition = CustomFieldEntry.ensureFieldDef(getContext(), customFieldsManager, definition);
					if (getContext().isAborted()) {
						getContext().reportStatus("abort", getContext().describeField(CustomFieldEntry.getTypeLabel(definition.getManagedObjectType()), definition.getName()), definition.getName(), null);
						return false;
					} else {
						if (serverDefinition != null) {
							// The saved key can differ from the server's, so the value takes the
							// server definition's key before setField. When no server definition
							// is returned, the entry is skipped without error.
							field.setKey(serverDefinition.getKey());
							customFieldsManager.setField(managedEntity, field.getKey(), field.getValue());

							// success
							getContext().logInfo("set CustomFields : " + field.getValue());
						} // if
					} // if
				} // if
			} // for
		} // if

		return true;
	} // applyCustomFields


	// *** static methods ***

	public static String restoredSuffix() {
		// Builds the suffix from the local time at the moment of the call.
		return " (restored at " + com.ixdaria.afc.util.DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm:ss") + ")";
	} // restoredSuffix


	// *** auxiliary methods: type wrapper ***

	protected void writeBoolean(DataOutput out, boolean value) {
		// These wrappers look up the codec from the context on each call, so they need a context
		// with a codec.
		getStreamCodec().writeBoolean(out, value);
	} // writeBoolean


	protected boolean readBoolean(DataInput in, boolean boolOverride) {
		return getStreamCodec().readBoolean(in, boolOverride);
	} // readBoolean


	protected void writeInt(DataOutput out, int value) {
		getStreamCodec().writeInt(out, value);
	} // writeInt


	protected int readInt(DataInput in, int intOverride) {
		return getStreamCodec().readInt(in, intOverride);
	} // readInt


	protected void writeInteger(DataOutput out, Integer value) {
		getStreamCodec().writeInteger(out, value);
	} // writeInteger


	protected Integer readInteger(DataInput in, Integer intOverride) {
		return getStreamCodec().readInteger(in, intOverride);
	} // readInteger


	protected void writeString(DataOutput out, String string) {
		getStreamCodec().writeString(out, string);
	} // writeString


	protected String readString(DataInput in, String stringOverride) {
		return getStreamCodec().readString(in, stringOverride);
	} // readString


	protected void writeObject(DataOutput out, Object o) {
		getStreamCodec().writeObject(out, o);
	} // writeObject


	protected Object readObject(DataInput in, Object objectOverridden) {
		return getStreamCodec().readObject(in, objectOverridden);
	} // readObject


	protected void writeCount(DataOutput out, int count) {
		getStreamCodec().writeCount(out, count);
	} // writeCount


	protected short readCount(DataInput in) {
		return getStreamCodec().readCount(in);
	} // readCount


	protected boolean writeObjectFlag(DataOutput out, Object o) {
		return getStreamCodec().writeObjectFlag(out, o);
	} // writeObjectFlag


	protected boolean readObjectFlag(DataInput in) {
		return getStreamCodec().readObjectFlag(in);
	} // readObjectFlag


	protected void writeEnum(DataOutput out, Enum value) {
		getStreamCodec().writeEnum(out, value);
	} // writeEnum


	protected short readTypeCode(DataInput in) {
		return getStreamCodec().readTypeCode(in);
	} // readTypeCode

} // CustomFieldsConfig
