/*
 * A file-operation request for moved files. buildRequestUrl joins the platform's file base URL,
 * "MovedFile." and SERVLET_PATH, then appends getQueryString(); the constructor forwards all six
 * arguments unchanged.
 */
package com.ixdaria.backup;

public class MovedFileTask extends FileOperation
{
    public MovedFileTask(String firstArg, String secondArg, String thirdArg, String fourthArg, int code, ObcConfig config)
    {
        super(firstArg, secondArg, thirdArg, fourthArg, code, config);
    }

    public final String buildRequestUrl()
    {
        StringBuffer buffer;

        String url = (buffer = new StringBuffer()).append(ObcConfig.getPlatform().getFileBaseUrl()).append("MovedFile.").append(AppConstants.SERVLET_PATH).toString();
        return new StringBuffer().append(url).append(this.getQueryString()).toString();
    }
}
