/*
 * Login failure for an unknown user, whose default message comes from the "USER_NOT_EXIST"
 * resource.
 */
package com.ixdaria.obc;

public class UserNotExistException
    extends LoginException
{
    public UserNotExistException()
    {
        this( LoginException.getResources().getMessage( "USER_NOT_EXIST" ) );
    }
    
    public UserNotExistException( String msg )
    {
        super( msg );
    }
}
