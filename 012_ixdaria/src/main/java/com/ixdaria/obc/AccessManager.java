package com.ixdaria.obc;

import java.util.Map;

/**
 * access manager based on a policy object.
 *
 */
public class AccessManager {
  private final static String DEBUG_PROPERTY = System.getProperty(
      "com.ixdaria.afc.bfs.AccessManager.debug");

  private final static boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);

  private Policy policy;

  private final ThreadGroup threadGroup;

  private final Map cache;

  private boolean started = false;

  private boolean enabled;

  /**
   * create an access manager based on the policy object.
   *
   * @param policy  policy used for permission checking
   * @param enabled  flag for permission enabled/disabled
   */
  public AccessManager(Policy policy, boolean enabled) {
    this.threadGroup = new ThreadGroup(
        "[AccessManager.ThreadGroup@" + Integer.toHexString(hashCode()) + "]");
    this.cache = new ObjectMap(16);

    this.policy = policy;
    this.enabled = enabled;

    this.threadGroup.setMaxPriority(Thread.MAX_PRIORITY);
  }
}
