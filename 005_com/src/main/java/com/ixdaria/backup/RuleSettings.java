/*
 * Holds a rule's type, priority, merge rule and inheritance settings, starting from the
 * constructor's defaults, which loadAttributes may then override one by one from a SAX element's
 * attributes; equals and hashCode compare settings by value.
 */
package com.ixdaria.backup;

import org.xml.sax.Attributes;

public abstract class RuleSettings {

	public String type;
	
  private int priority;
  private int mergeRule;
	private boolean loadInheritable;
	private byte inheritability;
	private boolean recursive;

	public RuleSettings (
		String type,
		int defaultPriority,
		int defaultMergeRule,
		boolean defaultLoadInheritable,
		byte defaultInheritability,
		boolean recursive
		) {
		this.type = type;
		this.priority = defaultPriority;
		this.mergeRule = defaultMergeRule;
		this.loadInheritable = defaultLoadInheritable;
		this.inheritability = defaultInheritability;
		this.recursive = recursive;
	}

  /**
   * Each attribute replaces its field only when present, so absent ones keep their earlier values;
   * flags become true only for exactly "Y", and a malformed number throws NumberFormatException
   * (inheritability must fit -128..127).
   */
  public void loadAttributes (String namespaceURI, String localName, String qName, Attributes attributes) {
		if (attributes.getValue("type") != null){
			type = attributes.getValue("type");
		}
		if (attributes.getValue("priority") != null) {
			priority = Integer.parseInt(attributes.getValue("priority"));
		}
		if (attributes.getValue("mergeRule") != null) {
			mergeRule = Integer.parseInt(attributes.getValue("mergeRule"));
		}
		if (attributes.getValue("loadInheritable") != null) {
			loadInheritable = "Y".equals(attributes.getValue("loadInheritable"));
		}
		if (attributes.getValue("inheritability") != null) {
			inheritability = Byte.parseByte(attributes.getValue("inheritability"));
		}
		if (attributes.getValue("recursive") != null) {
			recursive = "Y".equals(attributes.getValue("recursive"));
		}
	}

  public final int hashCode(){
  	// Mixes only priority, inheritability and the two flags, a subset of what equals checks; e.g.
  	// priority 5, inheritability 1 and only loadInheritable set give 4 with the sign bit on.
  	return priority ^ (loadInheritable ? 0x80000000 : 0) ^ inheritability ^ (recursive ? 0x80000000 : 0 );
  }
  
  public final boolean equals(Object object) {
  	try {
	  	if (object == null) {
	  		return false;
	  	}
	  	// An object that is not a RuleSettings fails this cast and returns false through the
	  	// ClassCastException handler.
	  	RuleSettings settings = ((RuleSettings)object);
			return (type.equals(settings.type) &&
	  	priority == settings.priority &&
	    mergeRule == settings.mergeRule &&
	    loadInheritable == settings.loadInheritable &&
	    inheritability == settings.inheritability && 
	    recursive == settings.recursive);
  	} catch (ClassCastException e){
  		return false;
  	}
  }
  
}
