package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class SubDialogPanel extends BackupParams
{
  public SubDialogPanel( BackupSet set, BackupSetEvent listener )
    throws BackupException
  {
    super( set, listener );
  } // end SubDialogPanel( BackupSet set, BackupSetEvent listener )

  //======================================================================
  protected final boolean shouldTrackDeletes()
  {
    // Deletes are always tracked for this panel.
    return true;
  } // end protected final boolean shouldTrackDeletes()
  
  //======================================================================
  protected final boolean isSourceMissing( BackupFile jobRecord )
  {
    // A source is never reported as missing here, whatever the job record holds.
    return false;
  } // end protected final boolean isSourceMissing( JobRecord jobRecord )  

} // end public class SubDialogPanel extends BackupSetChangeFile
