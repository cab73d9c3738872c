/*
 * Resolves which server a home should use and writes the protocol, host and port into the home's
 * HostInfo. Both public methods act only when the home's host differs from a static copy of the
 * last location. They store the location again afterward, so repeated calls for an unchanged host
 * skip the network. locateByUserName asks the redirector by login name; fetchLocation sends a
 * locate request and parses the reply. Unexpected failures are swallowed, but the location is
 * still stored.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;
import com.ixdaria.obx.cxp.RdrObc;

import java.io.IOException;
import java.io.InputStream;

public class ObcLocator {

  public static final boolean debug =
    "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.LocateOBSCmd.debug"));
  /**
   * Shared by every home in the process; null until the first lookup.
   */
  private static HostInfo cachedHostInfo=null;

  private static boolean isLocationChanged(ObcHome obh) {
    HostInfo hostInfo;

    hostInfo = (obh!=null)?obh.getHostInfo():null;
    // With no host info there is nothing to compare, so no lookup happens.
    if(hostInfo==null) return false;

    if(cachedHostInfo==null) return true;
    // Any difference in protocol, hostname or port counts as a change.
    if(!cachedHostInfo.getProtocol().equals(hostInfo.getProtocol())) return true;
    if(!cachedHostInfo.getHostname().equals(hostInfo.getHostname())) return true;
    if(!cachedHostInfo.getPort().equals(hostInfo.getPort())) return true;
    return false;
  }

  private static void cacheLocation(ObcHome obh) {
    HostInfo hostInfo = obh.getHostInfo();
    // Copies the values, so later edits to the home's HostInfo show up as changes.
    cachedHostInfo = new HostInfo(hostInfo.getProtocol(), hostInfo.getHostname(), hostInfo.getPort());
  } // cacheLocation

  private static void applyLocation(ObcHome obh, RdrObc wObc) {
    if(obh == null || wObc == null) return ;
    HostInfo hostInfo = obh.getHostInfo();
    if(hostInfo==null) {
      // Created empty so the resolved values have a place to go.
      hostInfo = new HostInfo("", "", "");
      obh.setHostInfo(hostInfo);
    }
    hostInfo.setProtocol(wObc.getProtocol());
    hostInfo.setHostname(wObc.getHostname());
    // The port is kept as a string, for example 443 becomes "443".
    hostInfo.setPort(Long.toString(wObc.getPort()));
  } // applyLocation


  public static void locateByUserName(ObcHome obh, String lgnName)
    throws UserNotFoundException, IOException {

    if(lgnName != null && isLocationChanged(obh)) {
      try {
        HostInfo hostInfo = obh.getHostInfo();
        String protocol = hostInfo.getProtocol();
        String hostname = hostInfo.getHostname();
        String port = hostInfo.getPort();

        // A port that is not a number throws NumberFormatException, which the catch-all swallows.
        RdrObc aObc = RdrObc.getNewInstance(lgnName,
                                            "",
                                            protocol,
                                            hostname,
                                            Integer.parseInt(port));
        applyLocation(obh, aObc);
      } catch (RdrObc.FailedToGetHostException e) {
        throw new IOException(e.getMessage());
      } catch (RdrObc.NoSuchUserException e) {
        throw new UserNotFoundException();
      } catch (Throwable e) {
        if(debug) e.printStackTrace();
      }
      // Runs after the catch-all and after any redirect, so the next call compares against the
      // resolved location, even when this lookup failed.
      cacheLocation(obh);
    }
  } // locateByUserName

  public static void fetchLocation(ObcHome obh)
    throws RdrObc.FreeTrialDisabledException, IOException {
    // No lookup when host info is missing or unchanged.
    if(!isLocationChanged(obh)) return ;
    LocateServerRequest aRequest = new LocateServerRequest(obh);
    InputStream in = null;
    try {
      in = aRequest.send();
      RdrObc wObc = RdrObc.getNewInstance(in);
      applyLocation(obh, wObc);
    } catch (RdrObc.FailedToGetHostException e) {
      throw new IOException(e.getMessage());
    } catch (RdrObc.FreeTrialDisabledException e) {
    	// Note : This exception must not be caught here and it must be
    	//        caught further up in the call stack
      throw e;
    } catch (Throwable e) {
      if(debug) e.printStackTrace();
    } finally {
      // Close errors are ignored so they cannot hide the result.
      try { if (in!=null) in.close(); } catch (Throwable e) {}
    }
    cacheLocation(obh);
  } // fetchLocation
} //class
