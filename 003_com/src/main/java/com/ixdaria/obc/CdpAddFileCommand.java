package com.ixdaria.obc;

/**
 * <p>Title: CdpAddFileCommand</p>
 * <p>Description: Command for addition of a new local file in CDP mode</p>
 */
public class CdpAddFileCommand extends NewFileItemBase
{
  //---------------------------------------
  // attributes  
  //---------------------------------------
  private String lastName = "";
  
  //---------------------------------------
  // constructor 
  //---------------------------------------
  public CdpAddFileCommand( String srcPath, String destPath,
                              String username, String password, int type, 
                              BackupContext session )
  {
    super( srcPath, destPath, username, password, type, session );
  } // end public CdpAddFileCommand( String srcPath, String destPath,


  //---------------------------------------
  // getLogFileName  
  //---------------------------------------
  public final String getLogFileName()
  {
    // Uses getUrlPrefix, unlike CopyFileCommand. The name is prefix + "CdpAddFile." + extension +
    // query string, so the query string reflects the constructor's arguments.
    return BackupContext.getInstance().getUrlPrefix() + "CdpAddFile." + ClientInfo.EXTENSION + 
           buildQueryString();    
  } // end public final String getLogFileName()  

} // end public class CdpAddFileCommand extends NewFileItemBase
