package com.ixdaria.vmbackup;

import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Base of the records kept inside an inventory entity. The field helpers write through the
 * inventory's value codec, so readState must read the fields in the order writeState wrote them.
 */
public class BaseItem
{
	/** Indexed by the ordinal writeOrdinal writes for a SharesLevel. */
	protected static final SharesLevel[] sharesLevels = SharesLevel.values();

	private VCenterInventory context;

	public BaseItem(VCenterInventory context)
	{
		this.context = context;
	}

	protected VCenterInventory getInventory()
	{
		return context;
	}

	protected ServiceInstance getServiceInstance()
	{
		return context.getServiceInstance();
	}

	/** Every item counts as valid unless a subclass says otherwise. */
	public boolean isItemValid()
	{
		return true;
	}

	protected void logTrace(String message)
	{
		context.logDebug(message);
	}

	private ValueStreamCodec getSerializer()
	{
		return context.getValueCodec();
	}

	protected void writeBoolean(DataOutput out, boolean value)
	{
		getSerializer().writeBoolean(out, value);
	}

	protected boolean readBoolean(DataInput in, boolean encoding)
	{
		return getSerializer().readBoolean(in, encoding);
	}

	protected void writeBooleanObject(DataOutput out, Boolean value)
	{
		getSerializer().writeNullableBoolean(out, value);
	}

	protected Boolean readBooleanObject(DataInput in, Boolean encoding)
	{
		return getSerializer().readNullableBoolean(in, encoding);
	}

	protected void writeInt(DataOutput out, int value)
	{
		getSerializer().writeInt(out, value);
	}

	protected int readInt(DataInput in, int encoding)
	{
		return getSerializer().readInt(in, encoding);
	}

	protected void writeInteger(DataOutput out, Integer value)
	{
		getSerializer().writeNullableInt(out, value);
	}

	protected Integer readInteger(DataInput in, Integer encoding)
	{
		return getSerializer().readNullableInt(in, encoding);
	}

	protected void writeLong(DataOutput out, Long value)
	{
		getSerializer().writeNullableLong(out, value);
	}

	protected Long readLong(DataInput in, Long encoding)
	{
		return getSerializer().readNullableLong(in, encoding);
	}

	protected void writeString(DataOutput out, String value)
	{
		getSerializer().writeString(out, value);
	}

	protected String readString(DataInput in, String encoding)
	{
		return getSerializer().readString(in, encoding);
	}

	protected void writeObject(DataOutput out, Object value)
	{
		getSerializer().writeValue(out, value);
	}

	protected <T> T readObject(DataInput in, T encoding)
	{
		return (T) getSerializer().readValue(in, encoding);
	}

	/** The count is kept in 2 bytes. */
	protected void writeCount(DataOutput out, int value)
	{
		getSerializer().writeIntAsShort(out, value);
	}

	protected short readCount(DataInput in)
	{
		return getSerializer().readIntAsShort(in);
	}

	/** Writes whether value is present and returns it, so a null value writes nothing more. */
	protected boolean writeNotNull(DataOutput out, Object value)
	{
		return getSerializer().writePresenceFlag(out, value);
	}

	protected boolean readNotNull(DataInput in)
	{
		return getSerializer().readPresenceFlag(in);
	}

	protected boolean writeObjectIfPresent(DataOutput out, Object value)
	{
		return getSerializer().writePresenceFlag(out, value);
	}

	protected boolean readFlag(DataInput in)
	{
		return getSerializer().readPresenceFlag(in);
	}

	/** A null value is written as ordinal -1. */
	protected void writeOrdinal(DataOutput out, Enum value)
	{
		getSerializer().writeEnum(out, value);
	}

	protected short readOrdinal(DataInput in)
	{
		return getSerializer().readEnumOrdinal(in);
	}
}
