/*
 * Defines a ServiceException whose no-argument constructor reads the USER_SUSPENDED message from
 * the shared service resources.
 */
package com.ixdaria.backup;

public class UserSuspendedException extends ServiceException
{
    public UserSuspendedException()
    {
        this(
            ServiceException.getResources().getMessage( "USER_SUSPENDED" ));
    }

    public UserSuspendedException(String message)
    {
        super(message);
    }
}
