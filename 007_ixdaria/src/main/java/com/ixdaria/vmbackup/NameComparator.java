package com.ixdaria.vmbackup;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

/**
 * Orders custom field entries by the name of their single definition, with null names compared as
 * empty. Non-entries and exceptions compare equal. An entry without exactly one definition sorts
 * after one with it; two such entries compare equal.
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
            boolean bad1 = def1 == null || def1.length != 1;
            boolean bad2 = def2 == null || def2.length != 1;
            if (bad1 || bad2)
                return bad1 == bad2 ? 0 : (bad1 ? 1 : -1);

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
