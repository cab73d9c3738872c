/*
 * Holds a sharing record: id, path, owner and access mode, set at construction and read through
 * getters. The no-argument entry has id "-1", an empty path and owner, and the first value of
 * accessModes.
 */
package com.ixdaria.obc;

public class SharingEntry
{
  public static final String[] accessModes = { "Read Only", "Read/Write" };
  private String id;
  private String path;
  private String owner;
  private String accessMode;
  
  public SharingEntry()
  {
    this("-1", "", "", "Read Only");
  }
  
  public SharingEntry(String id, String path, String owner, String accessMode)
  {
    this.id = id;
    this.path = path;
    this.owner = owner;
    this.accessMode = accessMode;
  }
  
  public final String getId()
  {
    return id;
  }
  
  public final String getPath()
  {
    return path;
  }
  
  public final String getOwner()
  {
    return owner;
  }
  
  public final String getAccessMode()
  {
    return accessMode;
  }
  
  public final boolean equals(Object obj)
  {
    if ((obj == null) || (!(obj instanceof SharingEntry))) {
      return false;
    }
    SharingEntry other = (SharingEntry)obj;
    // Compares all four fields, the same ones hashCode combines, so equal entries get equal
    // hashes.
    return (id.equals(other.getId())) && (owner.equals(other.getOwner())) && (accessMode.equals(other.getAccessMode())) && (path.equals(other.getPath()));
  }
  
  public final int hashCode()
  {
    int result = (id == null) ? 0 : id.hashCode();
    result = 31 * result + ((path == null) ? 0 : path.hashCode());
    result = 31 * result + ((owner == null) ? 0 : owner.hashCode());
    result = 31 * result + ((accessMode == null) ? 0 : accessMode.hashCode());
    return result;
  }
  
  public final String toString()
  {
    // Returns the fixed word "Sharing" whatever the field values are.
    return "Sharing";
  }
  
  /**
   * Builds a new entry from the same field references without calling Object.clone, and the class
   * declares no Cloneable.
   */
  public final Object clone()
  {
    return new SharingEntry(id, path, owner, accessMode);
  }
}
