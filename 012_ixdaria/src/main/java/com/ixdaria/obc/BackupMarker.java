/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.ixdaria.obc;

public interface BackupMarker
{
}
