/*
 * Item whose base name is built from the context's new-file directory.
 */
package com.ixdaria.obc;

/**
 * A NewFileItem whose name is built from the context's new-file directory.
 */
public class NewFileItem2 extends NewFileItemBase
{
    public NewFileItem2(String szRelativeName, String szFullPathName, String szPrefixPattern, String szSuffixPattern, int iMaxGenCount, BackupContext context)
    {
        super(szRelativeName, szFullPathName, szPrefixPattern, szSuffixPattern, iMaxGenCount, context);
    }

    public final String getNewFileBaseName()
    {
        // Joins the new-file directory, "NewFile.", FILE_EXTENSION and the suffix with no
        // separator in between, so the directory string must end with one for the name to fall
        // inside it.
        return new StringBuffer().append(context.getInstance().getNewFileDir()).append("NewFile.").
            append(LogConstants.FILE_EXTENSION).append(getSuffix()).toString();
    }


}
