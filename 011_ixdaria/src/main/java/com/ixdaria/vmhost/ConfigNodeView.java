/*
 * Declares the read-only accessors for a configuration node's value, description, children and
 * attributes.
 */
package com.ixdaria.vmhost;

import java.util.Enumeration;

public interface ConfigNodeView
{
	String getValue();

	String getDescription();

	boolean hasNoChildren();

	Enumeration getChildren();

	Enumeration getAttributeNames();

	String getAttribute( String name );
}
