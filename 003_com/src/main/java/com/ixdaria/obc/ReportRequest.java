/*
 * Holds a version, product, HTTP address, HTTP port and request id. On toBytes it writes them,
 * together with a fixed vendor value, into the base request's entries before encoding. Null
 * constructor arguments are stored as empty strings.
 */
package com.ixdaria.obc;

/**
 * A request carrying the version, product and HTTP address and port.
 */
public class ReportRequest
    extends BaseRequest
    implements AutoDiscovery3
{

  /**
   * Is this request enabled?
   */
  boolean enabled;

  private String httpPort;

  private String version;

  private String requestId;

  private String product;

  private String httpAddress;

  public ReportRequest(String version, String product, String httpAddr, String httpPort)
  {
    // Uses the current time in milliseconds as the request id, so a call at 12345 ms gets the id
    // "12345".
    this(version, product, httpAddr, httpPort, new Long(java.lang.System.currentTimeMillis()).toString());
  }

  public ReportRequest(String version, String product, String httpAddr, String httpPort, String requestId)
  {
    enabled = true;

    this.version = version == null ? "" : version;
    this.product = product == null ? "" : product;
    this.httpAddress = httpAddr == null ? "" : httpAddr;
    this.httpPort = httpPort == null ? "" : httpPort;
    this.requestId = requestId == null ? "" : requestId;
  }

  /**
   * Resets the entries, sets the request values and returns the encoded request.
   */
  public final byte[] toBytes()
  {
    super.reset();
    put("VENDOR", "Acme");
    put("REQ_ID", requestId);
    put("VERSION", version);
    put("HTTP_ADDRESS", httpAddress);
    put("HTTP_PORT", httpPort);
    put("PRODUCT", product);

    return super.toBytes();
  }

  public final String getRequestId()
  {
    return requestId;
  }

  public final void setHttpPort(String httpPort)
  {
    // Stores the value as given, so a later toBytes sends this port; null is not replaced here as
    // it is in the constructor.
    this.httpPort = httpPort;
  }
}
