package com.ixdaria.obc;

/**
 * The scroll bar look of StyledScrollBar: the thumb drawn with images and the track with a
 * gradient, as yda paints them.
 */
public class ImageScrollBarUI extends yda
{
}
