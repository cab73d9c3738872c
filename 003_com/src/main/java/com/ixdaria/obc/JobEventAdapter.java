/*
 * Forwards payload events to a CdpSettingsPanel and ignores any payload that is not a FilterRule.
 * An added rule goes to addVolume before syncVolumes runs; a removal calls syncVolumes alone,
 * without handing the rule to the panel.
 */
package com.ixdaria.obc;

class JobEventAdapter extends EventAdapter
{
    private final CdpSettingsPanel panel;

    JobEventAdapter(CdpSettingsPanel panel)
    {
        this.panel = panel;
    }

    public final void onItemAdded(PayloadEvent2 payloadevent2)
    {
        Object obj;
        
        obj = payloadevent2.getPayload();
        
        if(obj instanceof FilterRule)
        {
            FilterRule filterrule = (FilterRule)obj;
            panel.addVolume(filterrule);
            panel.syncVolumes();
        }
    }

    public final void onItemRemoved(PayloadEvent2 payloadevent2)
    {
        Object obj;
        
        obj = payloadevent2.getPayload();
        
        if(obj instanceof FilterRule)
        {
            panel.syncVolumes();
        }
    }
}
