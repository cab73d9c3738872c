package com.ixdaria.obc;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.mo.CustomFieldsManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * One custom field value of a managed object, saved with the server definitions that carry its
 * key, so that restore can find or create the same field by name and type.
 */
public class CustomFieldEntry {

	private final ConnectionContext context;
	private CustomFieldStringValue value;
	private CustomFieldDef[] definitions;


	public CustomFieldEntry(ConnectionContext context, CustomFieldStringValue value) {
		this.context = context;
		this.value = value;
		if (value != null)
			definitions = findDefinitions(context.getServiceInstance().getCustomFieldsManager(), value.getKey());
	} // constructor


	public CustomFieldStringValue getValue() {
		return value;
	} // getValue


	public CustomFieldDef[] getDefinitions() {
		return definitions;
	} // getDefinitions


	//	DataFormat:
	//		<Key> <Value>	: the field value
	//		<Count>			: number of definitions
	//		<Key> <Name> <ManagedObjectType>	: one entry for each definition

	public void serialize(DataOutput out) {
		StreamCodec codec = context.getStreamCodec();
		codec.writeInt(out, value.getKey());
		codec.writeString(out, value.getValue());
		int count = (definitions == null) ? 0 : definitions.length;
		codec.writeCount(out, count);
		for (int idx = 0; idx < count; idx++) {
			codec.writeInt(out, definitions[idx].getKey());
			codec.writeString(out, definitions[idx].getName());
			codec.writeString(out, definitions[idx].getManagedObjectType());
		} // for
	} // serialize


	public void deserialize(DataInput in) {
		StreamCodec codec = context.getStreamCodec();
		value = new CustomFieldStringValue();
		value.setKey(codec.readInt(in, 0));
		value.setValue(codec.readString(in, (String)null));
		short count = codec.readCount(in);
		definitions = new CustomFieldDef[Math.max(count, 0)];
		for (int idx = 0; idx < definitions.length; idx++) {
			definitions[idx] = new CustomFieldDef();
			definitions[idx].setKey(codec.readInt(in, 0));
			definitions[idx].setName(codec.readString(in, (String)null));
			definitions[idx].setManagedObjectType(codec.readString(in, (String)null));
		} // for
	} // deserialize


	// *** static methods ***

	/**
	 * Returns the server's field with the definition's name and managed object type, adding it
	 * when the server has none. Returns null when the server can't be asked or refuses the field.
	 */
	public static CustomFieldDef ensureFieldDef(ConnectionContext context, CustomFieldsManager manager, CustomFieldDef def) {
		CustomFieldDef[] fields = manager.getField();
		if (fields != null) {
			for (CustomFieldDef field : fields) {
				if (same(field.getName(), def.getName()) && same(field.getManagedObjectType(), def.getManagedObjectType()))
					return field;
			} // for
		} // if
		try {
			return manager.addCustomFieldDef(def.getName(), def.getManagedObjectType(), null, null);
		} catch (Exception e) {
			context.logInfo("add CustomFieldDef failed : " + def.getName() + " " + e.getMessage());
			return null;
		} // try...catch
	} // ensureFieldDef


	// A definition without a managed object type applies to every type.
	public static String getTypeLabel(String managedObjectType) {
		return (managedObjectType == null) ? "Global" : managedObjectType;
	} // getTypeLabel


	private static CustomFieldDef[] findDefinitions(CustomFieldsManager manager, int key) {
		ArrayList list = new ArrayList();
		CustomFieldDef[] fields = (manager == null) ? null : manager.getField();
		if (fields != null) {
			for (CustomFieldDef field : fields) {
				if (field.getKey() == key)
					list.add(field);
			} // for
		} // if
		return (CustomFieldDef[])list.toArray(new CustomFieldDef[list.size()]);
	} // findDefinitions


	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	} // same

} // CustomFieldEntry
