/*
 * Empty handle type; BackupSource creates, validates and reads data for instances.
 */
package com.ixdaria.backup;

public class SourceHandle
{
}
