package com.ixdaria.obc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads the fields of saved VMware configuration. Values that may be null are written
 * after a presence flag; when the flag says absent, the read methods return the given default.
 * Stream failures come out as SerializeException.
 */
public class StreamCodec {

	public void writeBoolean(DataOutput out, boolean value) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.writeBoolean] " + e.getMessage(), e);
		}
	} // writeBoolean


	public boolean readBoolean(DataInput in, boolean boolOverride) {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.readBoolean] " + e.getMessage(), e);
		}
	} // readBoolean


	public void writeInt(DataOutput out, int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.writeInt] " + e.getMessage(), e);
		}
	} // writeInt


	public int readInt(DataInput in, int intOverride) {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.readInt] " + e.getMessage(), e);
		}
	} // readInt


	public void writeInteger(DataOutput out, Integer value) {
		if (writeObjectFlag(out, value))
			writeInt(out, value.intValue());
	} // writeInteger


	public Integer readInteger(DataInput in, Integer intOverride) {
		return readObjectFlag(in) ? Integer.valueOf(readInt(in, 0)) : intOverride;
	} // readInteger


	public void writeString(DataOutput out, String string) {
		try {
			if (writeObjectFlag(out, string))
				out.writeUTF(string);
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.writeString] " + e.getMessage(), e);
		}
	} // writeString


	public String readString(DataInput in, String stringOverride) {
		try {
			return readObjectFlag(in) ? in.readUTF() : stringOverride;
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.readString] " + e.getMessage(), e);
		}
	} // readString


	// Any other value is written with Java serialization, preceded by its length.
	public void writeObject(DataOutput out, Object o) {
		try {
			if (!writeObjectFlag(out, o))
				return;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream objects = new ObjectOutputStream(bytes);
			objects.writeObject(o);
			objects.close();
			out.writeInt(bytes.size());
			out.write(bytes.toByteArray());
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.writeObject] " + e.getMessage(), e);
		}
	} // writeObject


	public Object readObject(DataInput in, Object objectOverridden) {
		try {
			if (!readObjectFlag(in))
				return objectOverridden;
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return objects.readObject();
			} finally {
				objects.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new SerializeException("[StreamCodec.readObject] " + e.getMessage(), e);
		}
	} // readObject


	public void writeCount(DataOutput out, int count) {
		try {
			out.writeShort(count);
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.writeCount] " + e.getMessage(), e);
		}
	} // writeCount


	public short readCount(DataInput in) {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new SerializeException("[StreamCodec.readCount] " + e.getMessage(), e);
		}
	} // readCount


	// Returns whether the value is present, so the caller writes it only then.
	public boolean writeObjectFlag(DataOutput out, Object o) {
		writeBoolean(out, o != null);
		return o != null;
	} // writeObjectFlag


	public boolean readObjectFlag(DataInput in) {
		return readBoolean(in, false);
	} // readObjectFlag


	public void writeEnum(DataOutput out, Enum value) {
		writeCount(out, value == null ? -1 : value.ordinal());
	} // writeEnum


	public short readTypeCode(DataInput in) {
		return readCount(in);
	} // readTypeCode

} // StreamCodec
