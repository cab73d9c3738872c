package com.ixdaria.obc;

/**
 * The folder of timed files (see DirectoryCleaner): files named with the time they were added or
 * removed, listed and rolled forward as of a given time.
 */
public class TimedFolder extends DirectoryCleaner
{
}
