/*
 * Forwards each boolean change to the schedule panel, enabling or disabling its week-of-month
 * controls.
 */
package com.ixdaria.backup;

class OptionListener
    implements BooleanListener {
  private final ScheduleVariationPanel smp;

  OptionListener(ScheduleVariationPanel smp) {
    this.smp = smp;
  }

  public final void onChanged(boolean enabled) {
    ScheduleVariationPanel.setWeekOfMonthEnabled(this.smp, enabled);
  }
}
