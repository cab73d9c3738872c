package com.ixdaria.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP POST request body
 */
interface HttpRequestBody {
	
	/**
	 * Content type of the request body
	 * 
	 * @return content type
	 */
	String getContentType();
	
	/**
	 * Length in bytes to be POST to the HTTP server
	 * 
	 * @return length in bytes
	 */
	int getContentLength();
	
	/**
	 * write body to be posted to HTTP server
	 * 
	 * @param os OutputStream to the HTTP server
	 * @throws IOException
	 */
	void writeBody(OutputStream os) throws IOException;
}
