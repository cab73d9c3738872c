package com.ixdaria.backup;

/**
 * The user's profile as fetched from the backup server for the session of an ObcConfig.
 */
public class SessionInfo
{
}
