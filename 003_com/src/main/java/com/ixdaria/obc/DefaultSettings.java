/*
 * Empty subclass of PlaceholderPanel that adds no fields or methods.
 */
package com.ixdaria.obc;

public class DefaultSettings extends PlaceholderPanel {

}
