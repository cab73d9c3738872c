package com.ixdaria.afc.msvm;

/**
 * Node of the server / virtual machine tree.
 */
public class MSVMManager$Node
{
	/**
	 * Node identity for de-duplication is the name; toString also returns it.
	 */
	private String name;
	
	private String display;

	private String type;

	public MSVMManager$Node(String pType, String pName, String pDisplay)
	{
		this.type = pType;
		this.name = pName;
		this.display = pDisplay;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String toString()
	{
		return name;
	}
	
	public String getDisplay()
	{
		return display;
	}
}
