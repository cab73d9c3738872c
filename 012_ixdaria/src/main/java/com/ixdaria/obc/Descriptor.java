package com.ixdaria.obc;

import java.util.Enumeration;

public interface Descriptor {
  /**
   * gets the name by which the descriptor may be identified.
   *
   * @return  name
   */
  public String getName();

  /**
   * gets the description which the descriptor has.
   *
   * @return  description
   */
  public String getDescription();

  /**
   * gets the set of names available in the descriptor.
   *
   * @return  enumeration of names
   */
  public Enumeration getNames();

  /**
   * gets the set of the keys of the attributes available in the
   * descriptor.
   *
   * @return  enumeration of keys
   */
  public Enumeration getKeys();

  /**
   * gets the attribute value specific by the key.
   *
   * @param key  key of attribute
   * @return  attribute value
   */
  public String getValue(String key);
}
