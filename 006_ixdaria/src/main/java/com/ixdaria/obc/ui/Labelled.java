package com.ixdaria.obc.ui;

/**
 * Implemented by graphical components that show a label and carry a numeric code. Properties are
 * passed as string key/value pairs.
 */
public interface Labelled
{
	
	/**
	 * Description : <br>
	 * Return the actual value of the label.
	 */
	public String getLabel();
	
	/**
	 * Description : <br>
	 * Return the code of the label.
	 */
	public int getCode();
	
	/**
	 * Description : <br>
	 * Set a property of the graphical component realising this interface.
	 * 
	 * @param key
	 *                 A supported property.
	 * 
	 * @param value
	 *                 The value associated with the supported property.
	 */
	public void setProperty(String key, String value);
}
