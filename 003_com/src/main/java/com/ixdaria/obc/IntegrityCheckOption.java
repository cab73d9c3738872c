package com.ixdaria.obc;

/**
 * Defines the configuration for the integrity check option.
 */
public class IntegrityCheckOption
{

  private boolean enabled = false;
  private String  frequency;
  private int     keepCount;
  private int     offset;

  /**
   * Creates an instance of IntegrityCheckOption with default values.
   */
  public IntegrityCheckOption()
  {
    // The defaults are disabled, weekly, a keep count of 8 and an offset of 0.
    this("N", "WEEKLY", 8, 0);
  }

  /**
   * Creates an instance of IntegrityCheckOption with the given values.
   *
   * @param   enabled     <b>Y</b> if the option is enabled, otherwise <b>N</b>.
   * @param   frequency   The frequency of running the integrity check.
   * @param   keepCount   The keep count.
   * @param   offset      The offset.
   */
  public IntegrityCheckOption(String enabled, String frequency,
                              int keepCount, int offset)
  {
    // Only the exact string "Y" enables the option. Any other value, including null, gives false.
    this.enabled = "Y".equals(enabled);
    this.frequency = frequency;
    this.keepCount = keepCount;
    this.offset = offset;
  }

  public final boolean isEnabled()
  {
    return this.enabled;
  }

  public final String getFrequency()
  {
    return this.frequency;
  }

  public final int getKeepCount()
  {
    return this.keepCount;
  }

  public final int getOffset()
  {
    return this.offset;
  }

  public final boolean equals(Object obj)
  {
    if (obj != null && obj instanceof IntegrityCheckOption)
    {
      IntegrityCheckOption op = (IntegrityCheckOption)obj;
      // All four settings must match. The frequency is compared by value.
      return (this.enabled == op.isEnabled() &&
              this.keepCount == op.getKeepCount()  &&
              this.offset  == op.getOffset() &&
              this.frequency.equals(op.getFrequency()));
    }
    else
    {
      return false;
    }
  }

  public final int hashCode()
  {
    int result = this.enabled ? 1 : 0;
    result = 31 * result + this.keepCount;
    result = 31 * result + this.offset;
    result = 31 * result + (this.frequency == null ? 0 : this.frequency.hashCode());
    return result;
  }

  /**
   * @return "Integrity Check"
   */
  public final String toString()
  {
    return "Integrity Check";
  }

  public final Object clone()
  {
    // The enabled flag goes back through "Y" or "N" so that the public constructor can be reused.
    return new IntegrityCheckOption(enabled ? "Y":"N", frequency, keepCount, offset);
  }

}
