package com.ixdaria.vmhost;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Node with a kind, value, description, attributes and children. Setters are package-private, and
 * reads go through ConfigNodeView.
 */
public class ConfigNode
	implements ConfigNodeView
{
	// The kind code of this node.
	private int kind;

	// The string value of this node.
	private String value = null;

	/**
	 * The name/value attributes of this node.
	 */
	private Hashtable attributes = EMPTY_ATTRIBUTES;

	/** 
	 * The vector of child nodes of this node.
	 */
	private Vector children = EMPTY_CHILDREN;

	/** 
	 * A description of this node.
	 */
	private String description = null;

	ConfigNode( int kind )
	{
		this.kind = kind;
	}

	void setValue( String value )
	{
		this.value = value;
	}

	void setDescription( String description )
	{
		this.description = description;
	}

	public String getValue()
	{
		return value;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean hasNoChildren()
	{
		return children.size() == 0;
	}

	int getKind()
	{
		return kind;
	}

	void addChild( ConfigNode child )
	{
		// This is an identity check. The shared empty Vector is replaced before the first add, so
		// it is never modified and other nodes still see it empty.
		if ( children == EMPTY_CHILDREN )
		{
			children = new Vector();
		}
		children.addElement( child );
	}

	public Enumeration getChildren()
	{
		return children.elements();
	}

	void setAttributes( Hashtable attributes )
	{
		// Null resets to the shared empty table. Otherwise the given table is kept as is, not
		// copied, so later changes to it show here.
		if ( attributes == null )
		{
			this.attributes = EMPTY_ATTRIBUTES;
		}
		else
		{
			this.attributes = attributes;
		}
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public String getAttribute( String name )
	{
		return (String) attributes.get( name );
	}

	private static final Vector EMPTY_CHILDREN = new Vector();
	private static final Hashtable EMPTY_ATTRIBUTES = new Hashtable();
}
