/*
 * Distinct single-bit values, so a label's type can combine several by OR, for example NOR|HOV =
 * 3.
 */
package com.ixdaria.obc.ui;

class MouseActionFlags
{
	public static int NOR = 1;
	public static int HOV = 2;
	public static int SEL = 4;
	public static int REL = 8;
	public static int CLK = 16;
}
