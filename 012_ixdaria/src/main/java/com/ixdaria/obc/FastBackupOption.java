package com.ixdaria.obc;

/**
 * <b>Model for the object holding the fast backup option
 * and record.</b>
 *
 */
public class FastBackupOption {
  private boolean enabled;

  private String label;

  /**
   * construct a default fast backup option disabled.
   */
  public FastBackupOption() {
    this(false, "");
  }

  /**
   * construct an enabled attribute given the flag and label.
   *
   * @param enabled  flag for enabled
   * @param label  label to display
   */
  public FastBackupOption(boolean enabled, String label) {
    this.enabled = enabled;

    this.label = label;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final String getLabel() {
    return label;
  }

  public final String toString() {
    return "Fast Backup";
  }

  public final boolean equals(Object obj) {
    if (obj == null || !(obj instanceof FastBackupOption)) {
      return false;
    }

    FastBackupOption test = (FastBackupOption)obj;

    return (enabled == test.isEnabled() &&
        label.equals(test.getLabel()));
  }

  public final int hashCode() {
    return 31 * (enabled ? 1 : 0) + (label == null ? 0 : label.hashCode());
  }

  public final Object clone() {
    return new FastBackupOption(enabled, label);
  }
}
