package com.ixdaria.obc.ui;

/**
 * The function area checks of ComponentAccessHelper under the name the summary panel uses.
 */
public class FeatureControl extends ComponentAccessHelper
{
}
