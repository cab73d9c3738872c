package com.ixdaria.backup;

/**
 * The file helpers of FileUtil under the name these callers use.
 */
public class CharUtil extends FileUtil
{
}
