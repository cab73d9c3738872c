package com.ixdaria.afc.ui;

/**
 * The file system icons under the name these callers use; see FileSystemIcons.
 */
public class UiResources extends FileSystemIcons
{
}
