/*
 * Declares a DialogPanel subtype that adds no fields or behaviour.
 */
package com.ixdaria.obc;

public class PlaceholderDialogPanel extends DialogPanel
{
}
