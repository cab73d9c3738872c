package com.ixdaria.net;

/**
 * Request with the default behaviour of its superclass.
 */
public class DefaultRequest extends RequestHeaders {
}
