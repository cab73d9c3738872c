package com.ixdaria.obc;

/**
 * A panel that adds nothing to its base panel.
 */
public class PlaceholderPanel
   extends BasePanel3
{

   ////////////////
   //Constructors
   ////////////////
   
   public PlaceholderPanel()
   {
      // Only calls the base constructor; all behaviour comes from BasePanel3.
      super();
   }
}
