/*
 * Iterator with one extra call, reportErrors, which the validators here use to fire their
 * collected error events.
 */
package com.ixdaria.encryptedio;

import java.util.Iterator;

public interface ErrorReportingIterator extends Iterator
{
	public void reportErrors();
}
