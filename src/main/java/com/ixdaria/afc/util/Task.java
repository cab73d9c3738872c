package com.ixdaria.afc.util;

/**
 * A piece of work that a task runner runs.
 */
public interface Task extends Runnable {
}
