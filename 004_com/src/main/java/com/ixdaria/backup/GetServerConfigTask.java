/*
 * A server command that fetches the server configuration and reads two yes/no settings,
 * copy-permission and copy-moved-files, from the reply. loadConfig opens the request stream and
 * passes it to parseConfig while ignoring every failure, so after any error both flags keep their
 * defaults of true.
 */
package com.ixdaria.backup;

import java.io.InputStream;
import java.util.Enumeration;

public class GetServerConfigTask extends AbstractServerCommand
{
    /**
     * Both flags default to true and change only when the reply carries a non-empty value for
     * them.
     */
    private boolean copyPermission = true;

    private boolean copyMovedFiles = true;

    public GetServerConfigTask(String firstArg, String secondArg, ObcConfig config)
    {
        super(firstArg, secondArg, config);
    }

    public final String buildRequestUrl()
    {
        StringBuffer buffer;

        // URL: the platform base URL, then "GetServerConfig." and SERVLET_PATH, then the query
        // string.
        String url = (buffer = new StringBuffer()).append(ObcConfig.getPlatform().getBaseUrl()).append("GetServerConfig.").append(AppConstants.SERVLET_PATH).toString();
        return new StringBuffer().append(url).append(this.getQueryString()).toString();
    }

    public final void loadConfig()
    {
        InputStream in = this.openStream();

        try
        {
            if (in != null)
            {
                this.parseConfig(in);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public final void parseConfig(InputStream in) throws GeneralBackupException
    {
        new XmlDecoderHelper();

        ChecksumEntry reply;
        // The first child of the parsed document is checked against the tag name REPLY.
        XmlDecoderHelper.checkTagName(reply = (ChecksumEntry)XmlDecoderHelper.parse(in).getChildren().nextElement(), "REPLY");

        Enumeration children = reply.getChildren();

        while (children.hasMoreElements())
        {
            ChecksumEntry child;
            // Each child may set either flag: "Y" in any case gives true, any other non-empty
            // value gives false, and a missing or empty attribute leaves the flag alone; among
            // several children, the last one with a value wins.
            String value = XmlDecoderHelper.getAttribute(child = (ChecksumEntry) children.nextElement(), "copy-permission");

            if (value != null && !"".equals(value))
                this.copyPermission = "Y".equalsIgnoreCase(value);

            if ((value = XmlDecoderHelper.getAttribute(child, "copy-moved-files")) == null || "".equals(value)) continue;

            this.copyMovedFiles = "Y".equalsIgnoreCase(value);
        }
    }

    public final boolean isCopyPermission()
    {
        return this.copyPermission;
    }

    public final boolean isCopyMovedFiles()
    {
        return this.copyMovedFiles;
    }
}
