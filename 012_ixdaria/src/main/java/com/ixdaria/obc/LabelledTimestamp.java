package com.ixdaria.obc;

import java.util.Calendar;

/** A label together with the time at which this record was created.
 *
 */
public class LabelledTimestamp {
  private String label;

  private Calendar created;

  private LabelledTimestamp() {}

  /** configure the label associated with this record.
   * 
   *  @param  label  string to associate w/ this record
   */
  public LabelledTimestamp(final String label) {
    this.label = label;
    this.created = Calendar.getInstance();
  }

  public final String toString() {
    return label;
  }
}
