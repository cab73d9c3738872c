/*
 * Declares a package-private class with no members.
 */
package com.ixdaria.obc;

class EmptyHolder
{
}
