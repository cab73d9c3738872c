/*
 * Mutable set of progress counters and names with no behaviour, plus a log-line list presized for
 * 30 entries.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.List;

class ProgressState
{
  int totalCount;
  int doneCount;
  String currentName;
  int failCount;
  int skipCount;
  String lastName;
  int retryCount;
  int warningCount;
  String lastMessage;
  int elapsedTime;
  List logLines = new ArrayList(30);
}
