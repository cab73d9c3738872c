/*
 * Sends numbered requests for a session and returns the raw reply stream, which the caller must
 * close. The user id and password are read from the configuration once, in the constructor, so
 * later configuration changes are not seen by this instance.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.IOException;
import java.io.InputStream;

public class ObcRequestSender {
    protected JobContext session;
    protected String userId;
    protected String password;

    public ObcRequestSender(JobContext session) {
        this.session = session;

        ConfigurationFile config = session.getConfiguration();
        userId = config.getUserId();
        password = config.getPassword();
    }

    public InputStream fetchStream(final String requestNo) throws IOException {
        FetchStreamRequest request = new FetchStreamRequest(session, userId, password, requestNo, session.getOptions().getConnectionOption());
        return request.send();
    }

    /**
     * Same as fetchStream, but also passes one string argument with the request number.
     */
    public InputStream fetchStreamWithArg(final String requestNo, final String arg1) throws IOException {
        FetchStreamWithArgRequest request = new FetchStreamWithArgRequest(session, userId, password, requestNo, arg1, session.getOptions().getConnectionOption());
        return request.send();
    }
}
