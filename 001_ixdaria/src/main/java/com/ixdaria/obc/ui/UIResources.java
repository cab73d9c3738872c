package com.ixdaria.obc.ui;

import com.ixdaria.backup.UIResourceBase;

public class UIResources extends UIResourceBase
{  
    /**
     * Shared message bundle, loaded under the name ObcUIRes.
     */
    public static final UIResourceBase resources = new UIResourceBase("ObcUIRes");

    public UIResources(String lang)
    {
        super(lang);
    }
}
