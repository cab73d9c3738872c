package com.ixdaria.backup;

/**
 * <p>
 * Description: Request for logging a warning on the server.
 * </p>
 * 
 */
public class LogWarnFile extends LogWarnRequest
{
    /**
     * Constructor
     * 
     * @param cid String
     * @param domain String
     * @param sessionId String
     * @param dateString String
     * @param message String
     * @param client ObcConfig
     */
    public LogWarnFile(String cid, String domain, String sessionId, String dateString, String message, ObcConfig client)
    {
        super(cid, domain, sessionId, dateString, message, client);
    }

    /**
     * Return the URL of server to send http post request.
     * 
     * @return String
     */
    public final String getRequestUrl()
    {
        // Builds the server URL plus "LogWarn." and the request extension, then appends the
        // request's URL suffix.
        String server = new StringBuffer().append(config.getPlatform().getServerUrl()).append("LogWarn.").append(AppConstants.REQUEST_EXTENSION).toString();
        server = new StringBuffer().append(server).append(getUrlSuffix()).toString();
        return server;
    }

}
