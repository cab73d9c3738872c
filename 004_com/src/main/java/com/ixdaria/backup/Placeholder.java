package com.ixdaria.backup;

/**
 * Has no members, state or behavior.
 */
class Placeholder
{
}  // end of class Placeholder
