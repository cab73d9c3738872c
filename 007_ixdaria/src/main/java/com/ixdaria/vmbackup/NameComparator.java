package com.ixdaria.vmbackup;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

/**
 * Orders custom field entries by the name of their single definition, with null names compared as
 * empty. Non-entries and exceptions compare equal. An entry without exactly one definition makes
 * the first argument sort after the second.
 */
class NameComparator implements Comparator {
    final ManagedObjectConfig owner;

    NameComparator(ManagedObjectConfig owner) {
        this.owner = owner;
    }

    public int compare(Object a, Object b) {
        try {
            String name1 = "";
            String name2 = "";
            if (!(a instanceof CustomFieldEntry) || !(b instanceof CustomFieldEntry))
                return 0;
            CustomFieldDef[] def1 = ((CustomFieldEntry) a).getFieldDefs();
            CustomFieldDef[] def2 = ((CustomFieldEntry) b).getFieldDefs();
            if (def1 == null || def1.length != 1 || def2 == null || def2.length != 1)
                return 1;

            name1 = def1[0].getName();
            if (name1 == null)
                name1 = "";
            name2 = def2[0].getName();
            if (name2 == null)
                name2 = "";
            return name1.compareTo(name2);
        }
        catch (Exception e) {
            return 0;
        }
    }
}
