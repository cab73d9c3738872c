package com.ixdaria.obc;

/**
 * Command that asks for the delete status of a directory in CDP mode.
 */
public class CdpGetDeleteDirectoryStatusCommand extends BackupBlock
{
  //---------------------------------------
  // constructor 
  //---------------------------------------
  public CdpGetDeleteDirectoryStatusCommand( String srcPath, String destPath,
                                        String username, String password, int type, 
                                        BackupContext session )
  {
    super( srcPath, destPath, username, password, type, session );
  } // end public CdpGetDeleteDirectoryStatusCommand( String srcPath, String destPath,


  //---------------------------------------
  // getLogFileName  
  //---------------------------------------
  public final String getLogFileName()
  {
    // Uses getUrlPrefix. The name is prefix + "CdpGetDeleteDirectoryStatus." + extension + query
    // string built from the constructor's arguments.
    return BackupContext.getInstance().getUrlPrefix() + "CdpGetDeleteDirectoryStatus." + ClientInfo.EXTENSION + 
           buildQueryString();    
  } // end public final String getLogFileName()
  
} // end public class CdpGetDeleteDirectoryStatusCommand extends BackupBlock
