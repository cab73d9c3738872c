package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 *  Reads the auto discovery port configuration and runs the discovery.
 */

public class AutoDiscovery implements AutoDiscovery3
{
    /**
     *  Executes automatic discovery using the discovery ports defined in autoDiscovery.xml,
     *  or using 10000 as server port and 10001 as client port if the file cannot be read.
     *
     *  @param escapePath path to folder that contains autoDiscovery.xml
     *  @param report request that receives the client port and is passed on to the discovery
     */
    public static final Collection discoverPorts(File escapePath, ReportRequest report)
    throws IOException
    {
        File conf = new File(escapePath, "autoDiscovery.xml");
        IntPair serverClientPortPair = null;
        int discoveryPort = 10000; /* default value */
        int discoveryClientPort = 10001; /* default value */
        // Any read or parse failure is printed, and both defaults stay in use.
        try
        {
            serverClientPortPair = readPortConfig(conf);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        /*  Override the defaults (10000,10001) if the configuration is read successfully.
         */
        if (serverClientPortPair != null)
        {
            // A missing or empty attribute comes back as -1 and keeps the default.
            if (serverClientPortPair.getFirst() != -1)
            {
                discoveryPort = serverClientPortPair.getFirst();
            }
            if (serverClientPortPair.getSecond() != -1)
            {
                discoveryClientPort = serverClientPortPair.getSecond();
            }
        }
        if (AutoDiscovery3.debugEnabled)
        {
            System.out.println(
                new StringBuffer().append("Server port = ").append(discoveryPort).append(", client port = ").append(discoveryClientPort).toString());
        }
        // The client port is passed on as text, for example "10001".
        report.setHttpPort(new Integer(discoveryClientPort).toString());
        return AutoDiscovery2.discover(500, discoveryPort, discoveryClientPort, report);
    }

    /**
     *  Reads the server and client ports from the given file,
     *  writing a file with the default ports first if it does not exist.
     */
    private static final IntPair readPortConfig(File autoDiscoPortConfPath)
    throws UnspecifiedException, IOException
    {
        // Writes a default file first when none exists. A write failure is ignored and printed
        // only in debug mode; the defaults are then parsed from memory below.
        if (!autoDiscoPortConfPath.exists())
        {
            FileOutputStream fos = null;
            try
            {
                fos = null;
                try
                {
                    fos = new FileOutputStream(autoDiscoPortConfPath);
                    String defaultConf = "<Root><AutoDiscovery server-port=\"10000\" client-port=\"10001\" /></Root>";
                    fos.write(defaultConf.getBytes());
                }
                finally
                {
                    if (fos != null)
                    {
                        fos.close();
                        fos = null;
                    }
                }
            }
            catch (Exception ex)
            {
                if (AutoDiscovery3.debugEnabled)
                {
                    ex.printStackTrace();
                }
            }
        }
        String SVBSConf = autoDiscoPortConfPath.getAbsolutePath();
        int discoveryServerPort = -1;
        int discoveryClientPort = -1;
        String serverPortStr = null;
        String clientPortStr = null;

        new XmlDecoder();
        ConfigSource docElm = null;
        InputStream fis = null;

        /*  Use the defaults (10000,10001) if the configuration file does not exist.
         */
        if (! autoDiscoPortConfPath.exists())
        {
            String defaultConf = "<Root><AutoDiscovery server-port=\"10000\" client-port=\"10001\" /></Root>";
            fis = new ByteArrayInputStream(defaultConf.getBytes());
        }
        else
        {
            fis = new FileInputStream(SVBSConf);
        }
        try
        {
            // Closing the buffered wrapper in finally also closes the underlying stream.
            fis = new BufferedInputStream(fis);
            docElm = XmlDecoder.parseInputStream(fis);
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
                fis = null;
            }
        }

        if (docElm != null)
        {
            ConfigSource rootElm = null;
            ConfigSource discoveryElm = null;
            // Only the first element at each level is read, so any further AutoDiscovery elements
            // are ignored.
            rootElm = (ConfigSource) docElm.getNames().nextElement();
            XmlDecoder.checkTagName(rootElm, "Root");

            discoveryElm = (ConfigSource) rootElm.getNames().nextElement();
            serverPortStr = XmlDecoder.getAttribute(discoveryElm, "server-port");
            clientPortStr = XmlDecoder.getAttribute(discoveryElm, "client-port");
            if (serverPortStr != null && serverPortStr.length() > 0)
            {
                // A non-numeric value throws NumberFormatException. discoverPorts catches it and
                // falls back to both defaults.
                discoveryServerPort = Integer.parseInt(serverPortStr);
            }
            if (clientPortStr != null && clientPortStr.length() > 0)
            {
                discoveryClientPort = Integer.parseInt(clientPortStr);
            }
            return new IntPair(discoveryServerPort, discoveryClientPort);
        }
        else
        {
            return null;
        }
    }
}
