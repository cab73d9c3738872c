package com.ixdaria.obc;

/**
 * Marks the tasks that run after files have been restored (permissions, mail, virtual machines),
 * each once the restore of the path it works on has finished.
 */
public interface PostRestoreTask
{
}
