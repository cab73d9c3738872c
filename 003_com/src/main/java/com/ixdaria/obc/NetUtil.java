/*
 * Builds a dotted local address string and discovers backup servers. discoverTargets sends a
 * ReportRequest with a fixed version string, the upper-cased product name, the local address and a
 * fixed number. It turns each reported HTTP address into a target, then pairs HTTPS addresses with
 * those targets by host.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NetUtil {
    /**
     * Each address byte is masked with 0xFF so it prints unsigned, for example byte -64 becomes
     * 192. The numbers are joined with dots, giving 16 parts for an IPv6 address. An unknown local
     * host gives "".
     */
    public static final String getLocalIpAddress() {
        String address = "";
        try {
            byte[] rawAddress = InetAddress.getLocalHost().getAddress();
            for (int i = 0; i < rawAddress.length; i++) {
                if (i > 0)
                    address += ".";
                address += (rawAddress[i] & 0xFF);
            }
        } catch (UnknownHostException ignored) {
        }

        return address;
    }

    public static final Collection discoverTargets(BackupContext bContext) throws IOException {

        // targets holds HTTP-only candidates from every server config seen so far. Only results is
        // returned.
        ArrayList targets = new ArrayList();

        Collection results = new ArrayList();

        String version = "5.5.7.4";
        String appName = BackupContext.getProductInfo().getProductName()
                .toUpperCase();
        ReportRequest reportRequest = new ReportRequest(version, appName, getLocalIpAddress(), new Long(10001L).toString());

        Collection availableTargets = AutoDiscovery.discoverPorts(bContext.getHomeDir(), reportRequest);

        ServerConfig serverConfig = null;

        for (Iterator i = availableTargets.iterator(); i.hasNext();) {
            serverConfig = (ServerConfig) i.next();

            for (Iterator j = serverConfig.getHttpAddresses().iterator(); j.hasNext();) {
                String host = (String) j.next();
                String port = serverConfig.getHttpPort();

                targets.add(new BackupTarget(serverConfig.getVersion(), serverConfig.getProduct(), host, port, "", ""));
            }

            // Empty or null HTTPS hosts are skipped. A host that matches an earlier HTTP target,
            // from any config, has its HTTPS host and port stored in that target's ftp fields, and
            // the target is added to results. A host with no match becomes a new target whose HTTP
            // host and port are empty.
            for (Iterator j = serverConfig.getHttpsAddresses().iterator(); j.hasNext();) {

                String host = (String) j.next();
                if (host == null || "".equals(host))
                    continue;
                String port = serverConfig.getHttpsPort();

                boolean added = false;
                for (int k = 0; k < targets.size(); k++) {
                    BackupTarget target = (BackupTarget) targets.get(k);

                    if (host.equals(target.getHttpHost())) {
                        target.setFtpHost(host);
                        target.setFtpPath(port);
                        results.add(target);

                        added = true;
                        break;
                    }
                }

                // HTTP addresses that never match an HTTPS host do not appear in the returned
                // collection.
                if (!added)
                    results.add(new BackupTarget(serverConfig.getVersion(), serverConfig.getProduct(), "", "", host, port));
            }
        }

        return results;
    }
}
