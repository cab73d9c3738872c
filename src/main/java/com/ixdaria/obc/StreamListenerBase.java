package com.ixdaria.obc;

import com.ixdaria.afc.event.OperationListener;

/**
 * Base of the listeners told the output, error and end of an operation's streams.
 */
abstract class StreamListenerBase implements OperationListener
{
}
