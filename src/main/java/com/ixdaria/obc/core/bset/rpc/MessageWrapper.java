package com.ixdaria.obc.core.bset.rpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages, progress and count events about one file that go with a backup block, in the
 * order they were added.
 */
public class MessageWrapper
{
    private List items = new ArrayList();

    public MessageWrapper()
    {
    }

    /**
     * A wrapper of the message and the upload and process events given; null ones are left out.
     */
    public MessageWrapper(MessageInfo message, Object uploadEvent, Object processEvent)
    {
        add(message);
        add(uploadEvent);
        add(processEvent);
    }

    public void add(Object item)
    {
        if (item != null)
        {
            items.add(item);
        }
    }

    public void addMessage(MessageInfo message)
    {
        add(message);
    }

    public void addInfo(MessageInfo message)
    {
        add(message);
    }

    public void addStatus(Object status)
    {
        add(status);
    }

    public void addUploadEvent(Object uploadEvent)
    {
        add(uploadEvent);
    }

    public void addProcessEvent(Object processEvent)
    {
        add(processEvent);
    }

    public List getItems()
    {
        return items;
    }
}
