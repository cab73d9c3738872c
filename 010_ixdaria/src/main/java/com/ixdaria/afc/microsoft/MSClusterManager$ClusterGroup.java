/*
 * Holds one cluster group's state (name, ID, status code, current owner, preferred nodes, attached
 * resources and two raw property blobs) and converts it to and from a byte layout. write lays the
 * fields out in a fixed order. getBytesSize runs that same write against a null buffer to measure
 * it, so write() can size one array and then fill it. parseBytes reads the fields back in the same
 * order and replaces the node list and both property arrays. Subclasses extend the layout by
 * calling these methods first and then appending their own fields.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteStringUtil;
import com.ixdaria.afc.util.ByteUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <p>
 * Stores Cluster Group information.
 * </p>
 */
public class MSClusterManager$ClusterGroup extends MSClusterManager$MSCluster
{
	/**
	 * Live list of resource objects. getClusterResource hands out this same list, so a caller that
	 * adds to it changes the group.
	 */
	private ArrayList clusterResources = new ArrayList();
	/**
	 * Raw status code. The default 0 reads as "Online" through getStatusString.
	 */
	protected int status = 0;
	protected ArrayList preferredNodes = new ArrayList();
	protected byte[] commonProperties;
	protected byte[] privateProperties;
	private String currentOwner;
	private String groupId;

	public MSClusterManager$ClusterGroup(String str)
	{
		super(str);
	}
	
	public void setID(String str)
	{
		this.groupId = str;
	}
		
	public String getID()
	{
		return this.groupId;
	}
	
	/**
	 * Builds a resource from this object's getServer() value, names it, and appends it through the
	 * overload below.
	 */
	public void addClusterResource(String name)
	{
		MSClusterManager$ClusterGroupResource cgr = new MSClusterManager$ClusterGroupResource(getServer());
		cgr.setName(name);
		addClusterResource(cgr);
	}

	public void addClusterResource(MSClusterManager$ClusterGroupResource cgr)
	{
		clusterResources.add(cgr);
	}

	/**
	 * @return List A list encapsulating all the resources associated with
	 * this Cluster Group.
	 */
	public ArrayList getClusterResource()
	{
		return clusterResources;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	public ArrayList getPreferredNode()
	{
		return preferredNodes;
	}

	public void addPreferredNode(String node)
	{
		preferredNodes.add(node);
	}

	public void setCurrentOwner(String str)
	{
		currentOwner = str;
	}

	public String getCurrentOwner()
	{
		return currentOwner;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach this group, while the
	 * getter below returns the stored array itself. A null argument throws NullPointerException at
	 * properties.length.
	 */
	public void addCommonProperties(byte[] properties)
	{
		commonProperties = new byte[properties.length];
		System.arraycopy(properties, 0, this.commonProperties, 0, properties.length);
	}

	public byte[] getCommonProperties()
	{
		return this.commonProperties;
	}

	public void addPrivateProperties(byte[] properties)
	{
		this.privateProperties = new byte[properties.length];
		System.arraycopy(properties, 0, this.privateProperties, 0, properties.length);
	}

	public byte[] getPrivateProperties()
	{
		return this.privateProperties;
	}

	/**
	 * Codes 0 to 4 map to names, and any other value, such as 5 or -1, gives "Unknown".
	 */
	public String getStatusString()
	{
		String tmpStatus;
		switch(status)
		{
			case 0:
				tmpStatus = "Online";
				break;

			case 1:
				tmpStatus = "Offline";
				break;

			case 2:
				tmpStatus = "Failed";
				break;

			case 3:
				tmpStatus = "PartialOnline";
				break;

			case 4:
				tmpStatus = "Pending";
				break;

			default:
				tmpStatus = "Unknown";
		}
		return tmpStatus;
	}

	/**
	 * A group's path segment is its ID, not its name. list in MSClusterManager matches the second
	 * path segment against it.
	 */
	@Override
	public String getPathName()
	{
		return getID();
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

		// A property array that was never set is shown as null rather than by its length.
		return "Group Name=" + this.getName() + " Status=" + this.getStatusString() + " Current Owner=" + this.getCurrentOwner()
				+ " PreferOwner=" + tmpStr + " CommonProperties=" + (commonProperties == null ? null : commonProperties.length)
				+ " PrivateProperties=" + (privateProperties == null ? null : privateProperties.length);
	}

	public int getBytesSize() throws IOException
	{
		// Writes into a null buffer from index 0 with no length bound and returns the final index
		// as the size. A subclass override of write is dispatched here, so its extra fields are
		// counted too.
		return write(null, 0, Integer.MAX_VALUE);
	}

	public byte[] write() throws IOException
	{
		// Measures first, then writes into an array of exactly that size.
		int expectedSize = getBytesSize();
		byte[] outbound = new byte[expectedSize];
		write(outbound, 0, expectedSize);
		return outbound;
	}

	/**
	 * Field order: name, ID, int count plus node strings, short length plus common bytes, short
	 * length plus private bytes; a length of 65535 or more is the short 0xFFFF and then the length
	 * as an int. parseBytes must read in exactly this order. The length argument is not checked
	 * here.
	 */
	public int write(byte[] outbound, int idx, int length) throws IOException
	{
		try
		{
			// append the group name
			idx = ByteStringUtil.writeString(this.getName(), "UTF8", outbound, idx, true);
			idx = ByteStringUtil.writeString(this.getID(), "UTF8", outbound, idx, true);

			idx = ByteUtil.writeInt(this.preferredNodes.size(), outbound, idx, true);
			String node;
			for(int i = 0; i < this.preferredNodes.size(); i++)
			{
				node = (String) this.preferredNodes.get(i);
				idx = ByteStringUtil.writeString(node, "UTF8", outbound, idx, true);
			}
			// For a 70000-byte array the cast stores 0xFFFF as short -1 and the int 70000 follows.
			// A length of exactly 65535 also takes the int form, which matches parseBytes treating
			// 0xFFFF as the marker. Both property arrays must be set before this runs, since their
			// lengths are read directly.
			idx = ByteUtil.writeShort((short) Math.min(this.commonProperties.length, 0xFFFF), outbound, idx, true);
			if(this.commonProperties.length >= 0xFFFF)
				idx = ByteUtil.writeInt(this.commonProperties.length, outbound, idx, true);
			idx = ByteUtil.writeBytes(this.commonProperties, outbound, idx);

			idx = ByteUtil.writeShort((short) Math.min(this.privateProperties.length, 0xFFFF), outbound, idx, true);
			if(this.privateProperties.length >= 0xFFFF)
				idx = ByteUtil.writeInt(this.privateProperties.length, outbound, idx, true);
			idx = ByteUtil.writeBytes(this.privateProperties, outbound, idx);
		}
		catch(UnsupportedEncodingException e)
		{
			// The encoding failure is turned into IOException, so callers handle one exception
			// type.
			String message = "[BackupFile.write] Unexpected UnsupportedEncodingException, error=" + e.getMessage();
			throw new IOException(message);
		}

		return idx;
	}

	public int parseBytes(byte[] inputBytes) throws IOException
	{
		return this.parseBytes(inputBytes, 0, inputBytes.length);
	}

	public int parseBytes(byte[] inputbytes, int iOffset, int iLength) throws IOException
	{
		// One buffer is reused for every string read below.
		StringBuffer sb = new StringBuffer(1024);
		int iIdx = iOffset;

		try
		{
			iIdx = ByteStringUtil.readString(inputbytes, iIdx, true, "UTF8", sb);
			this.setName(sb.toString());

			iIdx = ByteStringUtil.readString(inputbytes, iIdx, true, "UTF8", sb);
			this.setID(sb.toString());

			// readInt returns the value rather than a new index, so its 4 bytes are skipped by
			// hand.
			int preferredNodes = ByteUtil.readInt(inputbytes, iIdx, true);
			iIdx += 4;
			String str;
			// Replaces the node list outright, so nodes added before parsing are dropped. A
			// negative count makes the ArrayList constructor throw IllegalArgumentException, which
			// is wrapped below.
			this.preferredNodes = new ArrayList(preferredNodes);
			for(int i = 0; i < preferredNodes; i++)
			{
				iIdx = ByteStringUtil.readString(inputbytes, iIdx, true, "UTF8", sb);
				str = sb.toString();
				this.preferredNodes.add(i, str);
			}

			// Likewise, readShort's 2 bytes are skipped by hand. The length is read unsigned, and
			// 0xFFFF means the length follows as an int.
			int len = ByteUtil.readShort(inputbytes, iIdx, true) & 0xFFFF;
			iIdx += 2;
			if(len == 0xFFFF)
			{
				len = ByteUtil.readInt(inputbytes, iIdx, true);
				iIdx += 4;
			}
			// Allocates exactly len bytes, and readBytes fills them and returns the next index.
			commonProperties = new byte[len];
			iIdx = ByteUtil.readBytes(inputbytes, iIdx, commonProperties);
			len = ByteUtil.readShort(inputbytes, iIdx, true) & 0xFFFF;
			iIdx += 2;
			if(len == 0xFFFF)
			{
				len = ByteUtil.readInt(inputbytes, iIdx, true);
				iIdx += 4;
			}
			privateProperties = new byte[len];
			iIdx = ByteUtil.readBytes(inputbytes, iIdx, privateProperties);

			// Overrun is checked only after every field is read, so this reports a record that
			// spilled past iOffset+iLength. Reading past the end of the array itself fails earlier
			// and is wrapped below.
			if(iIdx > (iLength + iOffset))
			{
				String message = "[ClusterGroup.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset);
				throw new IOException(message);
			}
		}
		catch(Exception e)
		{
			// Every failure, including the overrun IOException above, is rewrapped with only its
			// message, so the original exception type and stack trace are not carried over.
			String message = "[ClusterGroup.parse] Error='" + e.getMessage() + "'";
			throw new IOException(message);
		}

		return iIdx;
	}
}
