/*
 * Holds one record returned by a server: an ID, version, host, port, protocol and licensee
 * details. It serialises that record through BaseObject's tag-based write and read hooks. Both
 * static getNewInstance methods parse a stream with SaxLoader and return the first parsed item
 * whose namespace equals NAMESPACE. That stream is either fetched from the locateObsr URL on a
 * given server with login headers or supplied by the caller. Equality, ordering and hashing depend
 * only on sID, and validate checks that every field is set.
 */
package com.ixdaria.obx.reader;

import com.ixdaria.obc.BaseObject;
import com.ixdaria.obc.BaseConnection;
import com.ixdaria.obc.BaseException;
import com.ixdaria.obc.DefaultMessageException2;
import com.ixdaria.obc.HttpsConnection2;
import com.ixdaria.obc.SaxLoader;
import com.ixdaria.obc.UrlCodec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RdrObc extends BaseObject implements Comparable
{
    /**
     * Buffer size for the stream wrapped around the response in the network getNewInstance.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Header names under which the login name and encoded password are sent with the request.
     */
    private static final String LOGIN_NAME = "LoginName";
    private static final String PASSWORD = "Password";

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    /**
     * Path appended after host and port; the login name is then added as the u query parameter.
     */
    private static final String LOCATE_OBSR_URL = "/rdr/obc/locateObsr.obc";

    private static final long UNLIMITED_ENTRIES = -1L;
    /**
     * Serves as the default namespace and as the exact value getNewInstance matches in parsed
     * items; validate accepts any namespace that merely begins with it.
     */
    private static final String NAMESPACE = "com.ixdaria.obx.cxp.RdrObc";
    /**
     * Tag names shared by preWrite and postRead; renaming one stops data written under the old
     * name from being read back.
     */
    private static final String ID_TAG = "rsv-id";
    private static final String VERSION_TAG = "rsv-version";
    private static final String HOSTNAME_TAG = "rsv-hostname";
    private static final String PORT_TAG = "rsv-port";
    private static final String PROTOCOL_TAG = "rsv-protocol";
    private static final String LICENSEE_NAME_TAG = "rsv-licensee-name";
    private static final String LICENSE_KEY_TAG = "rsv-license-key";
    private static final String LICENSE_TYPE_TAG = "rsv-license-type";

    private String sID;
    private String sVersion;
    private String sHostname;
    private long lPort;
    private String sProtocol;
    private String sLicenseeName;
    private String sLicenseKey;
    private long lLicenseType;

    public RdrObc()
    {
        this(NAMESPACE);
    }

    /**
     * Lets a subclass supply its own namespace, which validate still requires to start with
     * NAMESPACE.
     */
    protected RdrObc(String namespace)
    {
        super(namespace);
    }

    /**
     * Copies field values from obj; a null obj throws NullPointerException.
     */
    public RdrObc(final RdrObc obj)
    {
        this(obj.sID, obj.sVersion, obj.sHostname, obj.lPort, obj.sProtocol, obj.sLicenseeName,
             obj.sLicenseKey, obj.lLicenseType);
    }

    public RdrObc(final String sID,
                  final String sVersion,
                  final String sHostname,
                  final long lPort,
                  final String sProtocol,
                  final String sLicenseeName,
                  final String sLicenseKey,
                  final long lLicenseType)
    {
        super(NAMESPACE);
        this.sID = sID;
        this.sVersion = sVersion;
        this.sHostname = sHostname;
        this.lPort = lPort;
        this.sProtocol = sProtocol;
        this.sLicenseeName = sLicenseeName;
        this.sLicenseKey = sLicenseKey;
        this.lLicenseType = lLicenseType;
    }

    public final String getID()
    {
        return sID;
    }

    public final void setID(final String sID)
    {
        this.sID = sID;
    }

    public final String getVersion()
    {
        return sVersion;
    }

    public final void setVersion(final String sVersion)
    {
        this.sVersion = sVersion;
    }

    public final String getHostname()
    {
        return sHostname;
    }

    public final void setHostname(final String sHostname)
    {
        this.sHostname = sHostname;
    }

    public final long getPort()
    {
        return lPort;
    }

    public final void setPort(final long lPort)
    {
        this.lPort = lPort;
    }

    public final String getProtocol()
    {
        return sProtocol;
    }

    public final void setProtocol(final String sProtocol)
    {
        this.sProtocol = sProtocol;
    }

    public final String getLicenseeName()
    {
        return sLicenseeName;
    }

    public final void setLicenseeName(final String sLicenseeName)
    {
        this.sLicenseeName = sLicenseeName;
    }

    public final String getLicenseKey()
    {
        return sLicenseKey;
    }

    public final void setLicenseKey(final String sLicenseKey)
    {
        this.sLicenseKey = sLicenseKey;
    }

    public final long getLicenseType()
    {
        return lLicenseType;
    }

    public final void setLicenseType(final long lLicenseType)
    {
        this.lLicenseType = lLicenseType;
    }

    protected final void preWrite()
    {
        // beginWrite comes before any field; fields go out in the same order postRead reads them,
        // with port and license type written as longs.
        beginWrite();
        writeString(ID_TAG, sID);
        writeString(VERSION_TAG, sVersion);
        writeString(HOSTNAME_TAG, sHostname);
        writeLong(PORT_TAG, lPort);
        writeString(PROTOCOL_TAG, sProtocol);
        writeString(LICENSEE_NAME_TAG, sLicenseeName);
        writeString(LICENSE_KEY_TAG, sLicenseKey);
        writeLong(LICENSE_TYPE_TAG, lLicenseType);
    }

    protected final void postRead()
        throws DefaultMessageException2
    {
        // Overwrites every field from its tag; a DefaultMessageException2 from any read stops the
        // remaining assignments, leaving the earlier fields already updated.
        this.sID = readString(ID_TAG);
        this.sVersion = readString(VERSION_TAG);
        this.sHostname = readString(HOSTNAME_TAG);
        this.lPort = readLong(PORT_TAG);
        this.sProtocol = readString(PROTOCOL_TAG);
        this.sLicenseeName = readString(LICENSEE_NAME_TAG);
        this.sLicenseKey = readString(LICENSE_KEY_TAG);
        this.lLicenseType = readLong(LICENSE_TYPE_TAG);
    }

    public final boolean equals(Object obj)
    {
        // Rejects null and other types before compareTo, whose cast would otherwise fail; two
        // records with the same sID are equal whatever their other fields hold.
        if (!(obj instanceof RdrObc))
        {
            return false;
        }
        return (compareTo(obj) == 0);
    }

    public final int hashCode()
    {
        // Hashes sID alone to stay consistent with equals; all records without an ID hash to -1.
        return ((sID==null) ? -1 : sID.hashCode());
    }

    // Objects without an ID sort before those with one
    public final int compareTo(Object obj)
    {
        // A non-RdrObc argument throws ClassCastException and a null one throws
        // NullPointerException. Example: null against "a" gives -1, "a" against null gives 1, "a"
        // against "b" gives a negative value.
        final RdrObc psvObj = (RdrObc)obj;
        if (sID == null)
        {
            return ((psvObj.sID == null) ? 0 : -1);
        }
        if (psvObj.sID == null)
        {
            return 1;
        }
        return sID.compareTo(psvObj.sID);
    }

    public final void validate()
        throws BaseException
    {
        // Checks run in field order and stop at the first failure, so the message names only the
        // first invalid value.
        if (!getNamespace().startsWith(NAMESPACE))
        {
            throw new BaseException("Namespace must start with "+NAMESPACE);
        }
        if (sID == null)
        {
            throw new BaseException("sID cannot be null");
        }
        if (sVersion == null)
        {
            throw new BaseException("sVersion cannot be null");
        }
        if (sHostname == null)
        {
            throw new BaseException("sHostname cannot be null");
        }
        // Zero passes for port and license type; only negative values are rejected.
        if (lPort < 0)
        {
            throw new BaseException("lPort cannot be smaller than 0");
        }
        if (sProtocol == null)
        {
            throw new BaseException("sProtocol cannot be null");
        }
        if (sLicenseeName == null)
        {
            throw new BaseException("sLicenseeName cannot be null");
        }
        if (sLicenseKey == null)
        {
            throw new BaseException("sLicenseKey cannot be null");
        }
        if (lLicenseType < 0)
        {
            throw new BaseException("lLicenseType cannot be smaller than 0");
        }
    }

    public static final RdrObc getNewInstance(final String sLoginName,
                                              final String sPwdEncode,
                                              final String sProtocol,
                                              final String sHostname,
                                              final int iPort)
        throws IOException
    {
        InputStream inp = null;
        BaseConnection cnn = null;
        // Only the exact lowercase "https" selects HttpsConnection2; any other value, including
        // "HTTPS", uses a plain BaseConnection.
        if (HTTPS.equals(sProtocol))
        {
            cnn = new HttpsConnection2();
        }
        else
        {
            cnn = new BaseConnection();
        }
        final HashMap header = new HashMap(2);
        header.put(LOGIN_NAME, sLoginName);
        header.put(PASSWORD, sPwdEncode);
        final SaxLoader loader = new SaxLoader();
        try
        {
            final String sUrlPrefix = new StringBuffer().append(sProtocol).append("://").append(sHostname).append(":").append(Integer.toString(iPort)).append(LOCATE_OBSR_URL).toString();
            final String sUrl = new StringBuffer().append(sUrlPrefix).append("?u=").append(UrlCodec.encode(sLoginName)).toString();
            inp = new BufferedInputStream(cnn.openStream(sUrl, header), BUFFER_SIZE);
            loader.parseStream(inp);
            // Items are copied to a list and scanned in order; the first with exactly NAMESPACE
            // wins and is cast to RdrObc, and any later match is ignored.
            final ArrayList list = new ArrayList(loader.getItems());
            int i = 0;
            int iLen = list.size();
            while (i < iLen)
            {
                final BaseObject bo = (BaseObject)list.get(i);
                if (NAMESPACE.equals(bo.getNamespace()))
                {
                    return (RdrObc)bo;
                }
                i++;
            }
        }
        finally
        {
            // Closes the response stream on every exit, including the early return and a parse
            // failure; inp stays null if openStream throws.
            if (inp != null)
            {
                inp.close();
            }
        }
        // Null means the response held no item with this namespace.
        return null;
    }

    public static final RdrObc getNewInstance(final InputStream inp)
        throws IOException
    {
        // The caller owns inp: it is parsed here but not closed.
        final SaxLoader loader = new SaxLoader();
        loader.parseStream(inp);
        final ArrayList list = new ArrayList(loader.getItems());
        int i = 0;
        int iLen = list.size();
        while (i < iLen)
        {
            final BaseObject bo = (BaseObject)list.get(i);
            if (NAMESPACE.equals(bo.getNamespace()))
            {
                return (RdrObc)bo;
            }
            i++;
        }
        return null;
    }

    public static final void main(String[] args)
    {
        try
        {
            // Prints host:port of the located record; any exception, including one raised when no
            // record is returned, is printed by the catch.
            RdrObc obj = RdrObc.getNewInstance("sample-user", "<password>", "http", "redirector.example", 80);
            System.out.print(new StringBuffer().append(obj.getHostname()).append(":").append(obj.getPort()).toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
