package com.ixdaria.afc.ui;

/**
 * The icons and names of files under the name its callers use; see IconFactory.
 */
public class IconUtil extends IconFactory
{
}
