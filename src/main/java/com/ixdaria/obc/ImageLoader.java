package com.ixdaria.obc;

/**
 * The images and backgrounds of the screens, as IconLoader reads them.
 */
public class ImageLoader extends IconLoader
{
}
