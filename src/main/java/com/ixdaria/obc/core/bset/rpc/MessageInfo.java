package com.ixdaria.obc.core.bset.rpc;

/**
 * A message about one file sent with a backup block: its level ("info"), its text, the action
 * code of the file ("new", "upd", "del", "mov", "cpy") and whether it is a warning.
 */
public class MessageInfo
{
    private String level;

    private String message;

    private String action;

    private boolean warning;

    public MessageInfo(String level, String message, String action, boolean warning)
    {
        this.level = level;
        this.message = message;
        this.action = action;
        this.warning = warning;
    }

    public String getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }

    public String getAction()
    {
        return action;
    }

    public boolean isWarning()
    {
        return warning;
    }
}
