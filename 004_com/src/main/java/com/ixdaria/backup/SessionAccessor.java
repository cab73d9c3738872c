/*
 * Returns the configuration store of the current client context, or null when there is no current
 * context.
 */
package com.ixdaria.backup;

public class SessionAccessor {

    public final static ConfigurationFile currentContext() {
        ObcConfig ctx = ClientContext.getCurrent();
        return ctx != null ? ctx.getConfigStore() : null;
    }
}
