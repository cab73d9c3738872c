/*
 * Adds each option selected in the flow to the owning FilterPanel as a pattern item.
 */
package com.ixdaria.obc;

class EventForwarder2 extends EmptyFlowListener
{
  private final FilterPanel owner;

  EventForwarder2(FilterPanel filterPanel)
  {
    owner = filterPanel;
  }

  public final void onOptionSelected(NamedValue namedValue)
  {
    owner.addPatternItem(namedValue);
  }
}
