package com.ixdaria.obc;

class EmptyHolder2 
{
	// do nothing
}
