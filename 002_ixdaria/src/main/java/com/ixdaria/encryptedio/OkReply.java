/*
 * Marker reply that parseReply returns when the server answers OK.
 */
package com.ixdaria.encryptedio;

public class OkReply extends Reply {}
