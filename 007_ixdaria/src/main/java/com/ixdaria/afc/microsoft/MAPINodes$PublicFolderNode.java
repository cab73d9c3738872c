package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.vmbackup.ByteArrayUtil;
import com.ixdaria.vmbackup.InvalidDataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * MAPINode that contains public folder properties
 * used for Active DB check for DAG
 *
 */
public class MAPINodes$PublicFolderNode extends MAPINodes$MAPIMessageNode
{
	/**
	 * Package-private so MAPINodes reads it directly after loading.
	 */
	String ownerDatabase = "";
	private String replicaDatabasesString = "";
	private ArrayList replicaDatabases = new ArrayList();
	
	public MAPINodes$PublicFolderNode(String sServerName, String sPath, final String sType, PT_BINARY ptEntryID, long lMessageSize, String sDisplayName)
	{
		super(sServerName, sPath, sType, "", true, ptEntryID, lMessageSize, sDisplayName);		
	}
	
	public String getOwnerDatabase()
	{
		return ownerDatabase;
	}
	
	public String getReplicaDatabasesString()
	{
		return replicaDatabasesString;
	}

	public ArrayList getReplicaDatabase()
	{
		// orderby replica databases
		Collections.sort(replicaDatabases);
		return replicaDatabases;
	}
	
	/**
	 * The first argument goes to replicaDatabasesString and the second to ownerDatabase.
	 */
	public void setNodeProperties(String sOwnerCurrentEntryId, String sOwnerServerLegacyDN)
	{
		this.replicaDatabasesString = sOwnerCurrentEntryId;
		this.ownerDatabase = sOwnerServerLegacyDN;
	}
	
	public void addReplicaDatabase(String replicaDatabase)
	{
		replicaDatabases.add(replicaDatabase);
	}
	
	/**
	 * Always serializes, even with no replicas. Returns "" if writing fails.
	 */
	public String getNodeProperties()
	{		
		try
		{
			int iBytesLen = getBytesSize();
			byte[] aTempBytes = new byte[iBytesLen];
			write(aTempBytes, 0, iBytesLen);
			
			return ByteArrayUtil.encode(aTempBytes);
		}
		catch (IOException e)
		{
			return "";
		}
	}
	
	public void parsePropertiesString(String sProperties)
	{
		try
		{
			if (!"".equals(sProperties))
			{
				byte[] aFileHashBytes = ByteArrayUtil.decode(sProperties);
				parseBytes(aFileHashBytes, 0, aFileHashBytes.length);
			}	
		}
		catch (IOException e)
		{
		}
	}	
	
	public int getBytesSize() throws InvalidDataException
	{
		return write(null, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Layout: server name, 4-byte replica count, replica names, owner database.
	 * replicaDatabasesString is not written.
	 */
	public int write(byte[] dest, int iBytesOffset, int iMaxLen) throws InvalidDataException
	{
		int iBytesLen = 0;

		int iIdx = iBytesOffset;
		iIdx = StringSplitter.writeString(getServerName(), "UTF8", dest, iIdx, true);
		
		iIdx = ByteUtil.writeInt(replicaDatabases.size(), dest, iIdx, true);

		for(Iterator iter = replicaDatabases.iterator(); iter.hasNext();)
		{
			String replicaDatabase = (String)iter.next();
			iIdx = StringSplitter.writeString(replicaDatabase, "UTF8", dest, iIdx, true);
		}
		
		iIdx = StringSplitter.writeString(ownerDatabase, "UTF8", dest, iIdx, true);
		iBytesLen = iIdx;

		return iBytesLen;
	}
	
	
	// ----------------------------
	// public method(s)
	// ----------------------------
	public int parseBytes(byte[] dest, int iBytesOffset, int iMaxLen) throws InvalidDataException
	{
		int iIdx = iBytesOffset;
		StringBuffer sb = new StringBuffer(1024);

		try
		{
			iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
			setServerName(sb.toString());	
			
			int iReplicaDatabasesSize = ByteUtil.readInt(dest, iIdx, true);
			iIdx += 4;
			replicaDatabases = new ArrayList(iReplicaDatabasesSize);

			// replicaDatabases
			for(int i = 0; i < iReplicaDatabasesSize; i++)
			{
				iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
				String replicaDatabaseName = sb.toString();
				replicaDatabases.add(replicaDatabaseName);
			}
			
			// owner database
			iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
			ownerDatabase = sb.toString();
		
			if (iIdx > iMaxLen + iBytesOffset)
			{
				throw new InvalidDataException("[RestoreFile.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iMaxLen + iBytesOffset));
			}
		}
		catch (Exception e)
		{
			throw new InvalidDataException("[RestoreFile.parse] Error='" + e.getMessage() + "'");
		}

		return iIdx;
	}
	
	
}
