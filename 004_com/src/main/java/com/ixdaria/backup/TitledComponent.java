/*
 * Builds a ResourceBase from a given string, defaulting to the resource string under
 * TitleKeys.defaultTitle.
 */
package com.ixdaria.backup;

public class TitledComponent
extends ResourceBase {
    public TitledComponent() {
        this(ResourceBase.getResources().getString(TitleKeys.defaultTitle));
    }

    public TitledComponent(String string) {
        super(string);
    }
}
