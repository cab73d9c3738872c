/*
 * Discovery reply message. The constructor parses raw bytes into version, HTTP and HTTPS address
 * lists, ports and product, and marks the reply invalid when a check fails. encode writes the same
 * fields back in the same layout, with addresses as numbered fields HTTP_ADDRESS0, HTTP_ADDRESS1
 * and so on. equals treats two replies as equal when their address sets and ports agree.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ServerConfig
  extends BaseRequest
  implements AutoDiscovery3 {
  /**
   * True by default; the constructor clears it on each failed check.
   */
  boolean valid = true;

  /**
   * These lists start empty, so a reply rejected before the address scan still has empty lists
   * rather than null.
   */
  private Collection httpAddresses = new ArrayList();
  private String httpPort;
  private Collection httpsAddresses = new ArrayList();
  private String httpsPort;
  private String version;
  private String product;
  private String requestId;

  /**
   * Parses a discovery reply. It is valid only if the vendor is "Ixdaria", the request id matches,
   * and at least one HTTP or HTTPS address is present. Any parse exception also marks it invalid.
   */
  public ServerConfig(byte[] b, String requestId) {
    // Stored before parsing, so encode can echo it even when the reply is invalid.
    this.requestId = requestId;
    try {
      this.parse(b);

      String VENDOR = this.getField("VENDOR");
      if (VENDOR == null || !VENDOR.equals("Ixdaria")) {
        valid = false;
        return;
      }

      String REQ_ID = this.getField("REQ_ID");
      // A reply for another request is rejected; the comparison is exact and case-sensitive.
      if (REQ_ID == null || ! (REQ_ID.equals(requestId))) {
        valid = false;
        return;
      }

      version = this.getField("VERSION");

      httpAddresses = new ArrayList();
      int count = 0;

      String str = "";

      // Reads HTTP_ADDRESS0, HTTP_ADDRESS1 and so on until a field is missing or empty; for
      // example, with fields 0 and 1 set and 2 absent, two addresses are kept, and any address
      // after a gap is never read.
      while ( (str = this.getField("HTTP_ADDRESS" + count)) != null
             && str.length() > 0) {
        httpAddresses.add(str);
        count++;
      }

      httpPort = this.getField("HTTP_PORT");

      httpsAddresses = new ArrayList();

      count = 0;

      str = "";

      // The same numbered scan for HTTPS, starting again at 0.
      while ( (str = this.getField("HTTPS_ADDRESS" + count)) != null
             && str.length() > 0) {
        httpsAddresses.add(str);
        count++;
      }

      // This check comes before the HTTPS port and product are read, so a reply with no addresses
      // leaves them null.
      if (httpAddresses.size() <= 0 && httpsAddresses.size() <= 0) {
        valid = false;
        return;
      }
      httpsPort = this.getField("HTTPS_PORT");

      product = this.getField("PRODUCT");

      valid = true;
    }
    catch (Exception ex) {
      // A failure part way through can leave fields set by the steps before it.
      ex.printStackTrace();

      valid = false;
    }
  }

  public final byte[] encode() {
    // Clears earlier fields so that only the values below are encoded.
    super.clearFields();

    this.putField("VENDOR", "Ixdaria");

    this.putField("REQ_ID", this.requestId);

    this.putField("VERSION", this.version);

    int count = 0;

    if (httpAddresses != null && httpAddresses.size() > 0) {
      // Addresses are numbered from 0 in iteration order, matching the scan in the constructor.
      for (Iterator i = httpAddresses.iterator(); i.hasNext(); count++) {
        String a = (String) i.next();
        this.putField("HTTP_ADDRESS" + count, a);
      }
    }

    // Ports, version and product are put even when null.
    this.putField("HTTP_PORT", httpPort);

    if (httpsAddresses != null && httpsAddresses.size() > 0) {
      count = 0;
      for (Iterator i = httpsAddresses.iterator(); i.hasNext(); count++) {
        String a = (String) i.next();
        this.putField("HTTPS_ADDRESS" + count, a);
      }
    }

    this.putField("HTTPS_PORT", httpsPort);

    this.putField("PRODUCT", this.product);

    return super.encode();
  }

  public final boolean isValid() {
    return valid;
  }

  public final Collection getHttpAddresses() {
    return httpAddresses;
  }

  public final String getHttpPort() {
    return httpPort;
  }

  public final Collection getHttpsAddresses() {
    return httpsAddresses;
  }

  public final String getHttpsPort() {
    return httpsPort;
  }

  public final String getVersion() {
    return version;
  }

  public final String getProduct() {
    return product;
  }

  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (! (obj instanceof ServerConfig)) {
      return false;
    }

    ServerConfig config = (ServerConfig) obj;

    if (!config.isValid()) {
      return true;
    }

    // Only addresses and ports are compared; version, product and request id are ignored.
    if (config.getHttpAddresses() != null
        && config.getHttpPort() != null) {
      if (config.getHttpAddresses().size() != this.getHttpAddresses().size()) {
        return false;
      }

      // Address lists match when their sizes are equal and every address of the other object is in
      // this one, in any order.
      for (Iterator i = config.getHttpAddresses().iterator(); i.hasNext(); ) {
        if (!this.getHttpAddresses().contains( (String) i.next())) {
          return false;
        }
      }

    }

    if (config.getHttpsAddresses() != null
        && config.getHttpsPort() != null) {
      if (config.getHttpsAddresses().size() != this.getHttpsAddresses().size()) {
        return false;
      }

      for (Iterator i = config.getHttpsAddresses().iterator(); i.hasNext(); ) {
        if (!this.getHttpsAddresses().contains( (String) i.next())) {
          return false;
        }
      }

    }

    // Ports are compared so that null equals only null.
    if (config.getHttpPort() == null ? this.getHttpPort() != null
        : !config.getHttpPort().equals(this.getHttpPort())) {
      return false;
    }

    if (config.getHttpsPort() == null ? this.getHttpsPort() != null
        : !config.getHttpsPort().equals(this.getHttpsPort())) {
      return false;
    }

    return true;
  }
}
