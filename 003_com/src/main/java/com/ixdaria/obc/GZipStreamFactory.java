/*
 * Chooses gzip stream implementations. getCompressInstance uses the native GZipStreamNative on
 * Windows or Linux, unless native code is disabled or the forceJava property is set. When the
 * native library cannot be linked, it falls back to the pure-Java GzipCompressingInputStream with
 * a fresh CRC32. getDecompressInstance wraps the input in TolerantGZIPInputStream and turns an
 * IOException whose message mentions GZIP into NotInGZIPFormatException.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.GZipStreamNative;
import com.ixdaria.afc.util.UtilException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class GZipStreamFactory extends FilterInputStream {

    protected final static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.GZipStream.debug"));

    /** Set "true" to force using pure Java implementation instead of using native library */
    protected final static boolean forceJava = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.GZipStream.forceJava"));

    /**
     * Computed once when the class is initialized, so later changes to the system properties have
     * no effect.
     */
    private final static boolean useNative = !SystemEnvironment.NATIVE_DISABLED && !forceJava && (SystemEnvironment.IS_WINDOWS || SystemEnvironment.IS_LINUX);

    protected GZipStreamFactory(InputStream inputstream) {
        super(inputstream);
    }

    public final static GzipCompressingInputStream getCompressInstance(InputStream inputstream, boolean flag, boolean flag1) {
        if (useNative) {
            try {
                // The native path ignores both boolean flags and always passes 1.
                return new GZipStreamNative(inputstream, 1);
            } catch (UnsatisfiedLinkError error) {
                if (debug) {
                    System.out.println((new StringBuffer()).append("[GZipStream.getCompressInstance] ").append("com.ixdaria.afc.util.GZipReadInputStream is now being used instead of ").append("com.ixdaria.afc.util.GZipStreamNative because there is an error (error: ").append(error.getMessage()).append(") .").toString());
                }
                return new GzipCompressingInputStream(inputstream, new CRC32(), flag, flag1);
            }
        } else {
            return new GzipCompressingInputStream(inputstream, new CRC32(), flag, flag1);
        }
    }

    public final static FilterInputStream getDecompressInstance(InputStream inputstream) throws UtilException.NotInGZIPFormatException, IOException {
        try {
            return new TolerantGZIPInputStream(inputstream);
        } catch (IOException ex) {
            // The match is case-insensitive, so "gzip" in any case triggers the conversion; any
            // other IOException is rethrown unchanged.
            if (ex.getMessage() != null && ex.getMessage().toUpperCase().indexOf("GZIP") != -1) {
                throw new UtilException.NotInGZIPFormatException();
            }
            throw ex;
        }
    }
}
