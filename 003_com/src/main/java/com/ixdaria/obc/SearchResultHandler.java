/*
 * Feeds search events into a SearchResultPanel: result lists replace the panel's shown results,
 * and completion resets its buttons, progress bar and current task.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

class SearchResultHandler extends RestoreEventAdapter2
{
  private final SearchResultPanel owner;

  SearchResultHandler(SearchResultPanel owner)
  {
    this.owner = owner;
  }

  public final void doShowSearchFile(PayloadEvent event) {
    Object results = event.getPayload();
    // Payloads that are not ArrayLists are ignored.
    if ((results instanceof ArrayList))
      this.owner.setResults((ArrayList)results);
  }

  public final void doCompleteSearchFile(PayloadEvent event)
  {
    // Stop is disabled and search enabled again so a new search can start; currentTask is cleared
    // to drop the finished task.
    this.owner.stopButton.setEnabled(false);
    this.owner.searchButton.setEnabled(true);
    this.owner.progressBar.setIndeterminate(false);
    this.owner.progressBar.setValue(0);
    this.owner.currentTask = null;
  }
}
