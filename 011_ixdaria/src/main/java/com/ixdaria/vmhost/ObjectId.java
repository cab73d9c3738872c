/*
 * Wraps an int identifier that the default constructor takes from one shared generator; it is
 * serialized as four bytes, ordered, hashed and compared by that value, and shown in hexadecimal.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.util.ByteUtil;

/**
*
* <ul>
* <b>Description: </b>A class to identify an object.<br>
* </ul>
*
*/
public class ObjectId implements BinaryWritable, Orderable
{
	public static final ObjectId INVALID_ID = new ObjectId(-1);
	private static final IdGenerator idGenerator = new IdGenerator(0);
	
	private int value;

	/** Default constructor, use ID generator to assign a new ID. */
	public ObjectId()
	{
		this(idGenerator.next());
	}

	private ObjectId(final int value)
	{
		this.value = value;
	}
	
	public byte[] toBytes()
	{
		return ByteUtil.toBytes(value, true);
	}

	public int getSerializedSize()
	{
		return 4; // 4-byte integer
	}

	/**
	 * Reads exactly four bytes at indexOffset and returns the index after them; length is not
	 * consulted.
	 */
	public int fromBytes(final byte[] buffer, final int indexOffset, final int length)
	{
		int newIndexOffset = indexOffset;

		value = ByteUtil.readInt(buffer, newIndexOffset, true);
		newIndexOffset += 4;

		return newIndexOffset;
	}

	public int compareTo(final Object object)
	{
		// Any object that is not an ObjectId, null included, sorts first, so equals returns false
		// for it.
		if( !(object instanceof ObjectId))
		{
			return -1;
		}

		final ObjectId actual = (ObjectId) object;
		if(this.value < actual.value)
		{
			return -1;
		}
		else if(this.value > actual.value)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	public Object clone()
	{
		return new ObjectId(value);
	}

	public int hashCode()
	{
		return value;
	}

	public boolean equals(final Object object)
	{
		return this.compareTo(object)==0;
	}

	public String toString()
	{
		// For example 255 prints as 0xff and INVALID_ID as 0xffffffff.
		return "0x"+Integer.toHexString(value);
	}
}
