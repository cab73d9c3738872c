/*
 * Solaris variant with the native library enabled; its one override delegates getFileStatSos
 * unchanged to the inherited code.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.ani.util.nix.NixFileList;

import java.io.IOException;

public class SosNixUtil extends BaseNixUtil
{
	public SosNixUtil(boolean enabled)
	{
		super(enabled);
	}

	@Override
	public void getFileStatSos(String sFile, NixFileList.NixFile fileStat) throws IOException
	{
		super.getFileStatSos(sFile, fileStat);
	}
}
