package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * A saved piece of VMware configuration that writes itself to a stream and reads itself back in
 * the same order.
 */
public interface ConfigSerializable {

	public void serialize(DataOutput out);

	public void deserialize(DataInput in);

} // ConfigSerializable
