/*
 * Marker type for an opened file, which each source casts back itself.
 */
package com.ixdaria.encryptedio;

public interface FileHandle
{
}
