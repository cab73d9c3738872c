/*
 * Request that builds the GetProfile URL for one user from the server base, the client's URL
 * suffix and encoded query values, adding an ACTION_TYPE parameter when one is given.
 */
package com.ixdaria.obc;

public class ProfileUrlRequest extends 动态缓存
{
    private String userName;


    public ProfileUrlRequest( BackupContext context, String userName, String password)
    {
        this( context, userName, password, null);
    }


    public ProfileUrlRequest( BackupContext context, String userName, String password, String actionType)
    {
        super( userName, password, context);
        // The parameter is left out entirely when actionType is null.
        if (actionType != null) {
            setParameter( "ACTION_TYPE", actionType);
        }
        this.userName = userName;
    }


    public final String buildUrl()
    {
        String urlPrefix = BackupContext.getConfig().getServerUrlBase();
        String url = new StringBuffer().append( urlPrefix).append( "GetProfile.").append(ClientInfo.urlSuffix).toString();
        // Each query value goes through UrlCodec.encode before it is appended.
        url = new StringBuffer().append( url).append( "?u=").append( UrlCodec.encode( this.userName)).toString();
        url = new StringBuffer().append( url).append( "&ver=").append( UrlCodec.encode( "7.4")).toString();
        url = new StringBuffer().append( url).append( "&os=").append( UrlCodec.encode( ClientInfo.osName)).toString();
        // The client IP comes from getClientIp, so it reflects the inherited request state at the
        // time the URL is built.
        url = new StringBuffer().append( url + "&ip=").append( UrlCodec.encode( getClientIp())).toString();
        return url;
    }

}


/* ProfileUrlRequest.java */
