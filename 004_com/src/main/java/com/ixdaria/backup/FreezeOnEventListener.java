/*
 * Listener that reacts to a finish event by marking the session it was built with as finished,
 * through LfsSession's static setter.
 */
package com.ixdaria.backup;

class FreezeOnEventListener
    extends AbstractEventListener
{

    private final LfsSession session;

    FreezeOnEventListener(LfsSession session)
    {
        this.session = session;
    }

    public final void onFinish(ValueEvent event)
    {
        LfsSession.setFinished(session, true);
    }
}
