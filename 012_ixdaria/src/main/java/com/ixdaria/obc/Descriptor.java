package com.ixdaria.obc;

import java.util.Enumeration;

public abstract class Descriptor {

  private DescriptorSource source;

  public final String toString() {
    return getDescription();
  }

  /**
   * gets the name by which the descriptor may be identified.
   *
   * @return  name
   */
  public abstract String getName();

  /**
   * gets the description which the descriptor has.
   *
   * @return  description
   */
  public abstract String getDescription();

  /**
   * gets the set of names available in the descriptor.
   *
   * @return  enumeration of names
   */
  public abstract Enumeration getNames();

  /**
   * gets the set of the keys of the attributes available in the
   * descriptor.
   *
   * @return  enumeration of keys
   */
  public abstract Enumeration getKeys();

  /**
   * gets the attribute value specific by the key.
   *
   * @param key  key of attribute
   * @return  attribute value
   */
  public abstract String getValue(String key);
}
