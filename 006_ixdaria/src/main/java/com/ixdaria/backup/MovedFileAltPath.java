/*
 * Builds the moved-file path under AppContext.getInstance()'s secondary directory: the directory,
 * then "MovedFile.", Constants.FILE_NAME_SEGMENT and getNameSuffix(), joined with no separator
 * added, so any separator must already end the directory value.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.Constants;

public class MovedFileAltPath
    extends PathBuilderBase
{
    public MovedFileAltPath(String s, String s1, String s2, String s3, int i1, AppContext appcontext)
    {
        super(s, s1, s2, s3, i1, appcontext);
    }
    
    public String buildMovedFilePath()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(AppContext.getInstance().getSecondaryDir()).append("MovedFile.").append(Constants.FILE_NAME_SEGMENT);
        String s = stringbuffer.toString();
        s = s + getNameSuffix();
        return s;
    }
}
