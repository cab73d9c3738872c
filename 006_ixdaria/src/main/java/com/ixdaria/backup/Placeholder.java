/*
 * Package-private class with no members and no behaviour.
 */
package com.ixdaria.backup;

class Placeholder
{
}
