package com.ixdaria.obc;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

/**
 * Orders CustomFieldEntry objects by the name of their single definition. A null name compares as
 * an empty string.
 */
class CustomFieldNameComparator implements Comparator {
	final CustomFieldsConfig owner;

	CustomFieldNameComparator(CustomFieldsConfig target) {
		owner = target;
	} // constructor

	public int compare(Object o1, Object o2) {
		try {
			String a = "";
			String b = "";

			// Objects that are not CustomFieldEntry compare as equal, and so does any exception
			// below.
			if (!(o1 instanceof CustomFieldEntry) || !(o2 instanceof CustomFieldEntry))
				return 0;

			CustomFieldDef[] def1 = ((CustomFieldEntry)o1).getDefinitions();
			CustomFieldDef[] def2 = ((CustomFieldEntry)o2).getDefinitions();

			if (def1 != null && def1.length == 1 && def2 != null && def2.length == 1) {
				String name1 = def1[0].getName();
				a = (name1 == null) ? "":name1;

				String name2 = def2[0].getName();
				b = (name2 == null) ? "":name2;

				return a.compareTo(b);
			} // if

			// An entry that lacks exactly one definition sorts after one that has it; two such
			// entries compare as equal.
			boolean single1 = def1 != null && def1.length == 1;
			boolean single2 = def2 != null && def2.length == 1;
			if (single1 == single2)
				return 0;
			return single1 ? -1 : 1;
		} catch (Exception e) {
			return 0;
		} // try...catch
	} // compare

} // CustomFieldNameComparator
