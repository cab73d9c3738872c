package com.ixdaria.backup;

/**
 * Declares no members. Package-private, so visible only within com.ixdaria.backup.
 */
class UnusedPlaceholder {

}
