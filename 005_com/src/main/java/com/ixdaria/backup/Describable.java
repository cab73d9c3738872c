package com.ixdaria.backup;

/**
 * <b>Describable</b> is an abstract class to help modules to generate a
 * friendly description for {@link DescribedObject}.
 *
 * @see DescribedObject
 */
public abstract class Describable {
  /**
   * Gets a user's friendly description for the object.
   *
   * @return the description
   */
  protected abstract String describe();
}
