/*
 * Base for named entries whose body is serialized as the name followed by subclass data, and which
 * present the name as their only item.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class FileTableEntry extends AbstractItemSource
{
  public FileTableEntry()
  {
    this("SIMPLE_FILE_TABLE_ENTY_NOT_INIT");
  }

  public FileTableEntry(String name)
  {
    this.name = name;
  }

  public final void writeBody(DataOutput output)
    throws IOException
  {
    // The name goes out before the subclass data, and readBody reads in the same order, so the two
    // methods must stay in step. writeUTF throws UTFDataFormatException when the encoded name
    // exceeds 65535 bytes.
    output.writeUTF(name);
    writeData(output);
  }

  public abstract void writeData(DataOutput output)
    throws IOException;

  public final void readBody(DataInput input)
    throws IOException
  {
    name = input.readUTF();
    readData(input);
  }

  public abstract void readData(DataInput input)
    throws IOException;

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String getName()
  {
    return name;
  }

  public final Object getItemAt(int index)
  {
    // Only index 0 maps to the name; every other index gives null.
    return index == 0 ? name : null;
  }

  private String name;
}
