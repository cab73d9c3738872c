/*
 * Orders HostProfile objects by name. Any other pair, or any exception while reading names,
 * compares as equal.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.mo.HostProfile;

import java.util.Comparator;

class HostProfileComparator
  implements Comparator
{
  final HostProfileFolderNode owner;
  
  HostProfileComparator(HostProfileFolderNode owner)
  {
    this.owner = owner;
  }

  public int compare(Object a, Object b)
  {
    try
    {
      String textA = "";
      if ((a instanceof HostProfile) && (b instanceof HostProfile))
      {
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return ((HostProfile)a).getName().compareTo(((HostProfile)b).getName());
      }
      else
      {
        return 0;
      }
    }
    catch (Exception ignore)
    {
      return 0;
    }
  }
  
}
