package com.ixdaria.encryptedio;

/**
 * A value a tree node carries and by which another node names the node it hangs under.
 */
public interface NodeLink
{
}
