package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.encryptedio.BackupFileSystem2;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.ConfigException;
import com.ixdaria.encryptedio.FileEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VirtualMachineFile extends BackupFileSystem2 {

	public VirtualMachineFile(String root, String backupSetName, String backupSetId, String dstPath, EventHandler event)
			throws BfsCopyException, ConfigException {
		super(root, backupSetName, backupSetId, false, null, dstPath, event);
	}



	/**
	 * Wraps the entry's stream in a checksum stream. If that throws an IOException, the raw stream
	 * is closed before rethrowing.
	 */
	public final InputStream isDeltaOrLink(FileEntry fi) throws IOException {
		InputStream in = null;
		try {
			in = fi.getInputStream();
			return new ChecksumInputStream(in);
		} catch (IOException th) {
			if (in != null) {
				in.close();
			}
			throw th;
		}
	}



	/**
	 * Parses the VM details, given as "key=value" pairs separated by '|', into a map.
	 * @throws Exception if a pair has no key or no value
	 */
	public static Map deleteJobDir(String szVMDetail ) throws Exception
	{
		try
		{
			Map rtMap = new LinkedHashMap( 10 );

			// Empty pairs such as "||" are skipped. Empty input gives an empty map.
			StringTokenizer stTok = new StringTokenizer( szVMDetail, "|" );
			while( stTok.hasMoreTokens() )
			{
				String fData = stTok.nextToken();
				// For example, "vmName=A|uuid=B" gives {vmName=A, uuid=B}, and "a=b=c" keeps only
				// b. Both "k=" and "=v" throw.
				StringTokenizer stFData = new StringTokenizer( fData, "=" );
				if( stFData.hasMoreTokens() )
				{
					String key = stFData.nextToken();
					if( stFData.hasMoreTokens() )
					{
						// Insertion order is kept, and a repeated key keeps its last value.
						rtMap.put( key, stFData.nextToken() );
					}
					else
					{
						throw new Exception( "Broken meta of VM (" + szVMDetail + ")" );
					}
				}
				else
				{
					throw new Exception( "Broken meta of VM (" + szVMDetail + ")" );
				}
			}

			return rtMap;
		}
		catch( Exception e )
		{
			throw e;
		}
	}
}
