/*
 * Localized message source for the UI: the shared resources constant reads the ObcUIRes bundle,
 * and the constructor passes a language to LocalizedResources.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.LocalizedResources;

public class UIResources extends LocalizedResources
{  
    public static final LocalizedResources resources = new LocalizedResources("ObcUIRes");

    public UIResources(String lang)
    {
        super(lang);
    }
}
