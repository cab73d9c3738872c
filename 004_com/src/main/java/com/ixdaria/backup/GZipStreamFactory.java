/*
 * Hands out gzip compressing and decompressing streams, choosing a native implementation or a Java
 * one. The choice is made once, when the class loads, from PlatformFlags and from the forceJava
 * system property. The debug system property turns on console messages when a fallback happens.
 * Decompression turns IOExceptions that mention gzip into NotInGZIPFormatException, so callers can
 * tell bad input from other I/O failures.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.GZipStreamNative;
import com.ixdaria.afc.util.UtilException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GZipStreamFactory
    extends FilterInputStream
{
    protected static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.GZipStream.debug"));

    protected static final boolean forceJava = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.GZipStream.forceJava"));

    /**
     * Native is used only if native code is not disabled, forceJava is not set, and at least one
     * of the two native-support flags is true.
     */
    private static final boolean useNative = !PlatformFlags.nativeDisabled && !forceJava && (PlatformFlags.nativeSupported || PlatformFlags.altNativeSupported);

    protected GZipStreamFactory(InputStream input)
    {
        super(input);
    }

    /**
     * @param input
     * @return the compressing stream, native if available
     */
    public static final GZipReadStream getCompressStream(InputStream input)
    {
        if ( useNative )
        {
            try
            {
                // Mode 1 asks the native stream to compress, while getDecompressStream passes mode
                // 2.
                return new GZipStreamNative(input, 1);
            }
            catch (UnsatisfiedLinkError ule)
            {
                if ( debugEnabled )
                {
                    System.out.println("[GZipStream.getCompressInstance] com.ixdaria.afc.util.GZipReadInputStream is now being used instead of com.ixdaria.afc.util.GZipStreamNative because there is an error (error: "
                                       + ule.getMessage() + ") .");
                }

                // A native library that fails to link falls back to the Java stream instead of
                // failing the caller.
                return new GZipReadStream(input);
            }
        }
        else
        {
            return new GZipReadStream(input);
        }
    }

    /**
     * @param input
     * @return the decompressing stream, native if available
     */
    public static final FilterInputStream getDecompressStream(InputStream input)
        throws UtilException.NotInGZIPFormatException, IOException
    {
        try
        {
            if ( useNative )
            {
                return new GZipStreamNative(input, 2);
            }
            else
            {
                return new TolerantGzipInputStream(input);
            }
        }
        catch (IOException ioe)
        {
            // The match ignores case, so a message such as "Not in gzip format" becomes
            // NotInGZIPFormatException. A null message or one without GZIP is rethrown unchanged.
            if ( ioe.getMessage() != null && ioe.getMessage().toUpperCase().indexOf("GZIP") != -1 )
            {
                throw new UtilException.NotInGZIPFormatException();
            }
            else
            {
                throw ioe;
            }
        }
    }
}
