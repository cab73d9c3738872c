/*
 * Marker interface with no members; SelectionEvaluator casts entries of this type to
 * NativeFileRef.
 */
package com.ixdaria.backup;

public abstract interface PathEntry
{
}
