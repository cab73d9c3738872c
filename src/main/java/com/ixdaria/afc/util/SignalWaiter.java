package com.ixdaria.afc.util;

/**
 * The sleep that can be ended early under the name its callers use; see Sleeper.
 */
public class SignalWaiter extends Sleeper {
}
