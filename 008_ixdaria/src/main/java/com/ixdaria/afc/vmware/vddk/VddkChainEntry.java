package com.ixdaria.afc.vmware.vddk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class VddkChainEntry {
  private int index;

  /*
   * package visible, used by VddkEntryComparator
   */
  String name;

  /*
   * private element: parentName, payload
   */
  private String parentName;

  private Object payload;

  /*
   * return VddkChainEntry or null
   */
  public static VddkChainEntry create(String szName, Object data) {
    VddkChainEntry entry = null;

    if (VddkHeader.isHeader(szName)) {
      String name = VddkHeader.getEntryName(szName);
      String parentName = VddkHeader.getParentId(szName);
      entry = new VddkChainEntry(name, parentName, data);
    }

    return entry;
  }

  private VddkChainEntry(String name, String parentName, Object data) {
    this.name = name;
    this.parentName = parentName;
    payload = data;
    index = -1;
  }

  private boolean isRoot() {
    return (parentName == null || "".equals(parentName)) ? true : false;
  }

  public Object getPayload() { return payload; }

  public int getIndex() { return index; }

  /*
   * sorts the list, builds the parent chain starting from the last entry that leads back to
   * the root, sets each chained entry's index to its position and returns the chain length
   */
  public static int resolveChain(ArrayList list) {
    int nChkLen = 0;

    if (list.size() == 0)
      return 0;

    sortByName(list);

    VddkChainEntry first = (VddkChainEntry) list.get(0);
    if (!first.isRoot())
      return 0;

    VddkChainEntry entry;

    ArrayList chain = new ArrayList();

    for (int i = list.size() - 1; i >= 0; i--) {
      entry = (VddkChainEntry) list.get(i);

      boolean b = addToChain(chain, list, entry);

      if (b)
        break;

      chain.clear();
    }

    nChkLen = chain.size();
    if (nChkLen > 0) {
      for (Iterator it = list.iterator(); it.hasNext();) {
        entry = (VddkChainEntry) it.next();
        int found = chain.indexOf(entry);

        if (found >= 0)
          entry.index = found;
      }
    }

    return nChkLen;
  }

  /*
   * prepends the entry and its ancestors to the chain; true if the root was reached
   */
  private static boolean addToChain(ArrayList chain, ArrayList list, VddkChainEntry entry) {
    chain.add(0, entry);
    if (entry.isRoot())
      return true;

    VddkChainEntry parent = findByName(list, entry.parentName);

    return (parent != null && addToChain(chain, list, parent));
  }

  private static VddkChainEntry findByName(ArrayList list, String name) {

    if (name == null || "".equals(name))
      return null;

    VddkChainEntry entry;

    for (Iterator it = list.iterator(); it.hasNext();) {
      entry = (VddkChainEntry) it.next();

      if (name.equals(entry.name)) {
        return entry;
      }
    }

    return null;
  }

  private static void sortByName(ArrayList list) {
    Collections.sort(list, new VddkEntryComparator());
  }

}
