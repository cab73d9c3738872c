package com.ixdaria.backup;

/**
 * What a ProgressSpinner shows: the text it redraws on the console line each time.
 */
interface ProgressStatus
{
	String getFrame();
}
