/*
 * Holds the listed folder's path and the iterator over its loaded entries.
 */
package com.ixdaria.encryptedio;

import java.util.Iterator;

public class DirectoryCursor extends EntryCursor
{
    String path = null;

    Iterator iterator = null;
}
