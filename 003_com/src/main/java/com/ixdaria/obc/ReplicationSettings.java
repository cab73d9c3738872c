/*
 * Holds the settings of one replication job together with the XmlFileStore that saves them.
 * Several accessors use fields with other names, and the field comments below give the pairings.
 * reset saves through the store, and authenticate matches a user and domain against the inherited
 * values.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;

class ReplicationSettings
  extends AbstractJobSetting

{
  /**
   * Returned by getName and set by setName; defaults to a root path that depends on the platform.
   */
  private String rootPath =
  SystemEnvironment.IS_WINDOWS ?
  "C:\\ReplicationHome" :
  "/ReplicationHome";

  private XmlFileStore owner;
  /**
   * Backs getCode and setCode; -1 until set.
   */
  private short type = -1;
  /**
   * Backs isSelected and setSelected.
   */
  private boolean dirty = false;
  /**
   * Backs getCount and setCount, starting at 1.
   */
  private int version = 1;
  /**
   * Backs getIndex and setIndex, starting at 0.
   */
  private int count = 0;
  /**
   * Backs isHidden and setHidden.
   */
  private boolean ready = false;

  private Collection files = new ArrayList(5);
  /**
   * Backs getDescription and setDescription.
   */
  private String name = "";
  /**
   * Backs getFilters and setFilters; the list itself is returned.
   */
  private ArrayList entries = new ArrayList();
  /**
   * Only getPath reads it and the class never assigns it, so getPath returns the empty string.
   */
  private String label = "";

  public ReplicationSettings(XmlFileStore owner)
  {
    this.owner = owner;
  }

  public final Collection getItems()
  {
    return this.files;
  }

  public final void setHidden(boolean flag)
  {
    this.ready = flag;
  }

  public final boolean isHidden()
  {
    return this.ready;
  }

  public final void reset()
  {
    // Restores no defaults; it only asks the owning store to save.
    this.owner.save();
  }

  public final boolean authenticate(String username, String domain)
  {
    // Either value being null fails; otherwise both must equal the inherited user name and domain
    // exactly, case included.
    if ( (username == null) || (domain == null))
    {
      return false;
    }
    else if (username.equals(getUserName()) && domain.equals(
        getDomain()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

// ==============================================================================================
// Replication Settings
// ==============================================================================================

  public final String getName()
  {
    return this.rootPath;
  }

  public final void setName(String flag)
  {
    this.rootPath = flag;
  }

  public final void setCode(short flag)
  {
    this.type = flag;
  }

  public final short getCode()
  {
    return this.type;
  }

  public final void setSelected(boolean flag)
  {
    this.dirty = flag;
  }

  public final boolean isSelected()
  {
    return this.dirty;
  }

  public final void setCount(int flag)
  {
    this.version = flag;
  }

  public final int getCount()
  {
    return this.version;
  }

  public final void setIndex(int flag)
  {
    this.count = flag;
  }

  public final int getIndex()
  {
    return this.count;
  }

  public final String getDescription()
  {
    return this.name;
  }

  public final void setDescription(String flag)
  {
    this.name = flag;
  }

  public final ArrayList getFilters()
  {
    return this.entries;
  }

  public final void setFilters(ArrayList flag)
  {
    this.entries = flag;
  }

  public final String getPath()
  {
    return this.label;
  }
}
