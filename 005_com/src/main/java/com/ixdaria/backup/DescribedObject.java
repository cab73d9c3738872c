package com.ixdaria.backup;

/**
 * <b>DescribedObject</b> is a class that helps to auto generate a
 * friendly {@link toString} call.
 *
 * @see Describable
 */
public class DescribedObject {
  private Describable description;

  /**
   * Override the default "toString" to generate a friendly description.
   *
   * @return description for this object
   */
  public final String toString() {
    // Delegates to the Describable held in description, if one is set.
    if (this.description == null) {
      return super.toString();
    }
    return this.description.describe();
  }
}
