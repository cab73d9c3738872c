package com.ixdaria.backup;

/**
 * A <code>VendorRequest</code> is a request that is written out as tagged data
 * carrying the vendor, version, product and HTTP address of the sender.
 */
public class VendorRequest extends TaggedDataBlock implements DiscoveryListener {
	boolean enabled = true;
	private String httpPort;
	private String version;
	private String requestId;
	private String product;
	private String httpAddress;

	/**
	 * constructor, uses the current time as the request id
	 */
	public VendorRequest(String version, String product, String httpAddress, String httpPort) {
		this(version, product, httpAddress, httpPort, new Long(System.currentTimeMillis()).toString());
	}
	
	public VendorRequest(String version, String product, String httpAddress, String httpPort, String requestId) {
		this.version = version == null ? "" : version;
		this.product = product == null ? "" : product;
		this.httpAddress = httpAddress == null ? "" : httpAddress;
		this.httpPort = httpPort == null ? "" : httpPort;
		this.requestId = requestId == null ? "" : requestId;
	}

	public final byte[] toByteArray() {
		super.clear();
		addString("VENDOR", "ExampleVendor");
		addString("REQ_ID", requestId);
		addString("VERSION", version);
		addString("HTTP_ADDRESS", httpAddress);
		addString("HTTP_PORT", httpPort);
		addString("PRODUCT", product);
		return super.toByteArray();
	}

	public final String getRequestId() {
		return requestId;
	}
	
	public final void setHttpPort(String port) {
		httpPort = port;
	}
}
