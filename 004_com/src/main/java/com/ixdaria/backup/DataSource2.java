/*
 * Abstract data source with a reader, a writer, header binding and a block file registry. The
 * static create factory always returns a ReplicationSessionManager built from the given file,
 * registry and dispatcher.
 */
package com.ixdaria.backup;

import java.io.File;

public abstract class DataSource2 implements DataSourceInterface
{
  public abstract void setReader(DataReader reader);

  public abstract DataReader getReader()
    throws ResourceBase;

  public abstract DataWriter getWriter()
    throws ResourceBase;

  public abstract void bind(DataHeader header, EventDispatcher2 dispatcher);

  public abstract BlockFileRegistry getOptions();

  public static final DataSource2 create(File file, BlockFileRegistry registry, EventDispatcher2 dispatcher) { return new ReplicationSessionManager(file, registry, dispatcher); }

}
