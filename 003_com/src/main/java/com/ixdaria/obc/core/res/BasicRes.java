/*
 * Wraps the inherited message lookup so that, when LoginGuard.ok() reports true, each key is first
 * tried with a "FREE_" prefix. The plain key is used only if that prefixed variant is absent.
 * Every getMessage overload, from no arguments up to ten plus the Object[] form, follows the same
 * two-step pattern. Each passes its arguments unchanged to the matching superclass method, so the
 * prefixed and plain texts are formatted with the same values. The overloads are final, so a
 * subclass cannot bypass the prefix lookup.
 */
package com.ixdaria.obc.core.res;

import com.ixdaria.obc.LoginGuard;
import com.ixdaria.obc.ResourceMessages;

public class BasicRes extends ResourceMessages
{
    /**
     * Prepended to a key to form its alternative name; the bundle entry must use exactly this
     * spelling, case included, to be found.
     */
    public static final String FREE_MSGNAME_PREFIX = "FREE_";

    public BasicRes(String pkgName)
    {
        super(pkgName);
    }

    /**
     * Builds the alternative key by concatenation, e.g. "TITLE" becomes "FREE_TITLE"; a null
     * msgName yields "FREE_null" because StringBuffer.append writes null as that text.
     */
    private static final String getFreeMsgName(String msgName)
    {
        return new StringBuffer().append(FREE_MSGNAME_PREFIX).append(msgName).toString();
    }

    /**
     * Consulted afresh on every lookup rather than cached, so a change in the LoginGuard state
     * affects the very next message requested.
     */
    private static final boolean isFree() 
    {
        return LoginGuard.ok();
    }

    // In the free edition a "FREE_"-prefixed message is used when the bundle defines one
    public final String getMessage(String msgName)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName);
            // A superclass result equal to the prefixed key itself is taken as "no such entry",
            // e.g. a lookup of "FREE_TITLE" that comes back as "FREE_TITLE"; only then does
            // control fall through to the plain key.
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        // Reached when the guard is false or no prefixed entry exists, so the unprefixed text is
        // the default for every caller.
        return super.getMessage(msgName);
    }

    /**
     * Same prefix-then-plain order as the no-argument form, with the pattern array handed to both
     * lookups.
     */
    public final String getMessage(String msgName, Object[] pattern)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, pattern);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, pattern);
    }

    /**
     * The overloads taking one to ten separate arguments repeat this order; a change to the
     * fallback rule has to be made in each of them to keep them consistent.
     */
    public final String getMessage(String msgName, Object arg1)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5, Object arg6)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5, arg6);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5, Object arg6, Object arg7)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5, Object arg6, Object arg7,
                                   Object arg8)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5, arg6,
                                              arg7, arg8);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5, Object arg6, Object arg7,
                                   Object arg8, Object arg9)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5, arg6,
                                              arg7, arg8, arg9);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    public final String getMessage(String msgName, Object arg1, Object arg2, Object arg3,
                                   Object arg4, Object arg5, Object arg6, Object arg7,
                                   Object arg8, Object arg9, Object arg10)
    {
        if (isFree())
        {
            String freeMsgName = getFreeMsgName(msgName);
            String message = super.getMessage(freeMsgName, arg1, arg2, arg3, arg4, arg5, arg6,
                                              arg7, arg8, arg9, arg10);
            if (!freeMsgName.equals(message))
            {
                return message;
            }
        }
        // Ten separate arguments is the largest count offered; callers with more values go through
        // the Object[] overload.
        return super.getMessage(msgName, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
                                arg10);
    }


}
