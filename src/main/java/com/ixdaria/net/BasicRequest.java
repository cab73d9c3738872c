package com.ixdaria.net;

/**
 * A request that carries only the fields added to it.
 */
public class BasicRequest extends RequestHeaders {
}
