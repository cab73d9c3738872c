/*
 * Extends a cluster group with a resource type, a list of dependency names and a key/value map of
 * display properties, and gives its own status code names. Serialization reuses the group layout
 * and appends the type string, then the dependency count and names. Parsing reads the group part
 * through the parent before reading those fields, so both sides keep the same order.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteStringUtil;
import com.ixdaria.afc.util.ByteUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Stores Cluster Resource information.
 * </p>
 */
public class MSClusterManager$ClusterGroupResource extends MSClusterManager$ClusterGroup
{
	/**
	 * Dependency names, serialized in list order after the type string.
	 */
	private ArrayList dependencies = new ArrayList();
	private String type;
	/**
	 * Filled by addDisplayPrivateProperties and not serialized by write. MSClusterManager.init
	 * reads its "Vmid" entry from Virtual Machine resources to set the group ID.
	 */
	private HashMap displayPrivateProperties = new HashMap();

	public MSClusterManager$ClusterGroupResource(String str)
	{
		super(str);
	}
	
	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public void addDisplayPrivateProperties(String key, String values)
	{
		this.displayPrivateProperties.put(key,values);
	}
	
	public HashMap getDisplayPrivateProperties()
	{
		return this.displayPrivateProperties;
	}

	public ArrayList getDependencies()
	{
		return dependencies;
	}

	public void addDependencies(String depency)
	{
		dependencies.add(depency);
	}

	/**
	 * Uses a different code table from the group. Here 2 is "Online" and 0 falls to "Unknown",
	 * while the group maps 0 to "Online". Codes 128 to 130 are the pending states.
	 */
	@Override
	public String getStatusString()
	{
		String tmpStatus;
		switch(status)
		{
			case 4:
				tmpStatus = "Failed";
				break;

			case 1:
				tmpStatus = "Initializing";
				break;

			case 3:
				tmpStatus = "Offline";
				break;

			case 130:
				tmpStatus = "OfflinePending";
				break;

			case 2:
				tmpStatus = "Online";
				break;

			case 129:
				tmpStatus = "OnlinePending";
				break;

			case 128:
				tmpStatus = "Pending";
				break;

			default:
				tmpStatus = "Unknown";
		}
		return tmpStatus;
	}

	/**
	 * A resource's path segment is its name, whereas a group uses its ID.
	 */
	@Override
	public String getPathName()
	{
		return getName();
	}
	
	@Override
	public String toString()
	{
		String tmpStr = "";

		ArrayList preferredNodeList = getPreferredNode();
		for(int i = 0; i < preferredNodeList.size(); i++)
		{
			tmpStr += preferredNodeList.get(i);
			tmpStr += " ";
		}

		String dependenciesStr = "";
		ArrayList dependenciesList = getDependencies();
		for(int i = 0; i < dependenciesList.size(); i++)
		{
			dependenciesStr += dependenciesList.get(i);
			dependenciesStr += " ";
		}
		
		// The map is printed through HashMap.toString, so entry order is not fixed.
		HashMap pProperties = getDisplayPrivateProperties();
		return "Resource Name=" + this.getName() + " Type=" + this.getType() + " Status=" + this.getStatusString() + " Current Owner="
				+ this.getCurrentOwner() + " PreferOwner=" + tmpStr + " Dependencies= " + dependenciesStr + " Properies="
				+ pProperties.toString() + " CommonProperties=" + (commonProperties == null ? null : commonProperties.length)
				+ " PrivateProperties=" + (privateProperties == null ? null : privateProperties.length);
	}

	@Override
	public byte[] write() throws IOException
	{
		// getBytesSize calls write(null, ...), which dispatches to the override below, so the size
		// includes the type and dependencies.
		int expectedSize = getBytesSize();
		byte[] outbound = new byte[expectedSize];
		write(outbound, 0, expectedSize);
		return outbound;
	}

	@Override
	public int write(byte[] outbound, int idx, int length) throws IOException
	{
		try
		{
			// Group fields come first, at the same offsets a plain group would use, followed by
			// the resource fields.
			idx = super.write(outbound, idx, length);

			idx = ByteStringUtil.writeString(this.getType(), "UTF8", outbound, idx, true);
			
			idx = ByteUtil.writeInt(this.dependencies.size(), outbound, idx, true);
			String dependency;
			for(int i = 0; i < this.dependencies.size(); i++)
			{
				dependency = (String) this.dependencies.get(i);
				idx = ByteStringUtil.writeString(dependency, "UTF8", outbound, idx, true);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			String message = "[BackupFile.write] Unexpected UnsupportedEncodingException, error=" + e;
			throw new IOException(message);
		}

		return idx;
	}

	@Override
	public int parseBytes(byte[] inputBytes) throws IOException
	{
		return this.parseBytes(inputBytes, 0, inputBytes.length);
	}

	@Override
	public int parseBytes(byte[] inputbytes, int iOffset, int iLength) throws IOException
	{
		StringBuffer sb = new StringBuffer(1024);
		int iIdx = iOffset;

		try
		{
			// The parent reads the group fields and checks them against the same end bound. Its
			// errors arrive here already wrapped, so a parent failure yields a nested message like
			// "[ClusterGroup.parse] Error='[ClusterGroup.parse] Error='...''".
			iIdx = super.parseBytes(inputbytes, iIdx, iLength);
			iIdx = ByteStringUtil.readString(inputbytes, iIdx, true, "UTF8", sb);
			this.setType(sb.toString());

			// As with the node count, readInt does not advance the index, so 4 is added by hand
			// and the dependency list is replaced.
			int dependency = ByteUtil.readInt(inputbytes, iIdx, true);
			iIdx += 4;
			String str;
			this.dependencies = new ArrayList(dependency);
			for(int i = 0; i < dependency; i++)
			{
				iIdx = ByteStringUtil.readString(inputbytes, iIdx, true, "UTF8", sb);
				str = sb.toString();
				this.dependencies.add(i, str);
			}

			// This final bound check also covers the appended type and dependency fields.
			if(iIdx > (iLength + iOffset))
			{
				String message = "[ClusterGroup.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset);
				throw new IOException(message);
			}
		}
		catch(Exception e)
		{
			String message = "[ClusterGroup.parse] Error='" + e.getMessage() + "'";
			throw new IOException(message);
		}

		return iIdx;
	}
}
