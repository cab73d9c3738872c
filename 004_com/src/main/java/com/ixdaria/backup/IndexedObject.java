package com.ixdaria.backup;

/**
 * <p>This interface is implemented by java objects which will
 * be indexed when doing data scan on the client side.</p>
 *
 */
public interface IndexedObject
{
    /**
     * Return an array of identifiables, which in turn can produce
     * index items during data scan
     * @return Identifiable2[]
     */
    public Identifiable2[] getIndexes();
}
