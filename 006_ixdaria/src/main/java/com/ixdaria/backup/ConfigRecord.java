/*
 * Plain holder of record fields; the items list starts empty with room for 30.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.List;

class ConfigRecord
{
	int typeCode;

	String label;
	
	List items = new ArrayList(30);
	
	int width;

	int height;
	
	String name;
	int size;
	int count;
	String title;
	
	int flags;
	
	int depth;
}
