/*
 * Pairs a name with an integer type; toString returns the name, so lists and combo boxes show it
 * as plain text.
 */
package com.ixdaria.backup;

public class TypedName {

  int type = 0;
  String name = "";

  public TypedName(int type, String name) {
    this.type = type;
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final int getType() {
    return this.type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  /**
   * Returns the first index whose name matches exactly and whose type is 0 or the requested type,
   * so 0 acts as a wildcard. A null array or a null or empty name gives -1. Example:
   * [("a",2),("a",0)] searched with "a" and type 5 gives 1.
   */
  public static final int indexOfName(TypedName[] n, String name, int type) {
    if (n == null || name == null || "".equals(name))
      return -1;

    for (int i = 0; i < n.length; i++)
      if (name.equals(n[i].getName()) && (n[i].getType() == 0 || n[i].getType() == type))
        return i;
    return -1;
  }

  public final String toString() {
    return getName();
  }
}
