/*
 * Orders custom field entries by the managed object type of their single definition, reading a
 * null type as an empty string. Entries that are not a CustomFieldEntry compare as equal to
 * anything, and any exception thrown while comparing also yields 0.
 */
package com.ixdaria.obc;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

class CustomFieldTypeComparator implements Comparator {

	final CustomFieldsConfig owner;

	CustomFieldTypeComparator(CustomFieldsConfig target) {
		owner = target;
	} // constructor

	public int compare(Object o1, Object o2) {
		try {
			String a = "";
			String b = "";

			if (!(o1 instanceof CustomFieldEntry) || !(o2 instanceof CustomFieldEntry))
				return 0;

			CustomFieldDef[] def1 = ((CustomFieldEntry)o1).getDefinitions();
			CustomFieldDef[] def2 = ((CustomFieldEntry)o2).getDefinitions();

			// Both sides need exactly one definition; for example, types "HostSystem" and "Folder"
			// compare through String.compareTo, so "Folder" sorts first.
			if (def1 != null && def1.length == 1 && def2 != null && def2.length == 1) {
				String type1 = def1[0].getManagedObjectType();
				a = (type1 == null) ? "":type1;

				String type2 = def2[0].getManagedObjectType();
				b = (type2 == null) ? "":type2;

				return a.compareTo(b);
			} // if

			// Entries that lack exactly one definition sort after those that have one, and
			// compare as equal among themselves.
			boolean has1 = def1 != null && def1.length == 1;
			boolean has2 = def2 != null && def2.length == 1;
			if (has1 == has2)
				return 0;
			return has1 ? -1 : 1;
		} catch (Exception e) {
			return 0;
		} // try...catch
	} // compare

} // CustomFieldTypeComparator
