/*
 * Empty marker interface that declares no methods or constants.
 */
package com.ixdaria.backup;

public interface VddkMarker
{
}
