/*
 * An empty package-private class; it declares no fields or methods.
 */
package com.ixdaria.backup;

class PlaceholderClass 
{
}
