package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.NodeLink;

/**
 * A backup job as the value of a validation node.
 */
public interface JobKey extends NodeLink
{
}
