/*
 * Prints search results to standard output: the client path of each found file, then a line when
 * the search completes.
 */
package com.ixdaria.obc;

import java.util.Iterator;
import java.util.List;

class SearchFileLogger
  extends RestoreEventAdapter2
{
  public final void doShowSearchFile(PayloadEvent event) {
    // The payload must be a List of BackupFile; anything else raises a ClassCastException.
    List results = (List)event.getPayload();
    Iterator iter = results.iterator();
    while (iter.hasNext()) {
      BackupFile file = (BackupFile)iter.next();
      System.out.println(file.getClientPath());
    }
  }

  public final void doCompleteSearchFile(PayloadEvent event) {
    System.out.println("Search File Completed");
  }
}
