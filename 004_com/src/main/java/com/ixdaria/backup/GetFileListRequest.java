/*
 * Builds the server path for a file-list request: the platform's file-list prefix, then
 * "GetFileList." and the session extension, followed by the query string the base class forms from
 * the constructor values.
 */
package com.ixdaria.backup;

public class GetFileListRequest
    extends FileListRequestBase {
  public GetFileListRequest(String loginName, String password, String backupSetId, String path, int option, ObcConfig config) {
    super(loginName, password, backupSetId, path, option, config);
  }

  public final String getRequestPath() {
    String path = new StringBuffer().append(this.config.getPlatform().getFileListPrefix()).append(
        "GetFileList.").append(SessionConstants.EXTENSION).toString(); // $NON-NLS-1$
    path = new StringBuffer().append(path).append(this.getQueryString()).toString();
    return path;
  }
}
