package com.ixdaria.backup;

/**
 * Settings shared by the schedulers of one process; the database set schedulers keep a reference.
 */
public class SchedulerSettings
{
}
