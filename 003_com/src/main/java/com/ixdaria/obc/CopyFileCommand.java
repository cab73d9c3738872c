package com.ixdaria.obc;

/**
 * Command whose log file name is built from the copy URL prefix.
 */
public class CopyFileCommand extends BackupBlock
{
  //=====================
  // Constructor
  //=====================
  public CopyFileCommand( String srcPath, String destPath,
                          String username, String password, int type, 
                          BackupContext session )
  {
    super( srcPath, destPath, username, password, type, session );
  } // end public CopyFileCommand( String srcPath, String destPath,

  
  //=====================
  // getLogFileName
  //=====================
  public final String getLogFileName()
  {
    // Uses getCopyUrlPrefix, not getUrlPrefix. The name is prefix + "CopyFile." + extension +
    // query string.
    return BackupContext.getInstance().getCopyUrlPrefix() + "CopyFile." + ClientInfo.EXTENSION + 
           buildQueryString();    
  } // end public final String getLogFileName()

} // end public class CopyFileCommand extends UrlBlock
