package com.ixdaria.obc;

/** Base options constructed with the flag set to true.
 * 
 */
class EnabledBase extends BaseOptions
{
/**
 * Construct a base options
 */
public EnabledBase()
{ 
  super(true); 
}
}
