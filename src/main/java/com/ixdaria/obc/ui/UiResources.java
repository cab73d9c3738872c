package com.ixdaria.obc.ui;

/**
 * The ObcUIRes message bundle of the UI and its language (see Messages), under the name the
 * panels, explorers and wizards use.
 */
public class UiResources extends Messages
{
}
