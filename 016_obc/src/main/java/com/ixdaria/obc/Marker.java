/*
 * An empty class with no fields, methods or declared supertype.
 */
package com.ixdaria.obc;

class Marker
{
}
