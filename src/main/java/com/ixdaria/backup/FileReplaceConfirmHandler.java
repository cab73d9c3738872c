package com.ixdaria.backup;

/**
 * What the desktop hands a restore or decrypt job to ask the user whether a file that exists at
 * the destination is replaced (the replace confirm dialog).
 */
public interface FileReplaceConfirmHandler
{
}
