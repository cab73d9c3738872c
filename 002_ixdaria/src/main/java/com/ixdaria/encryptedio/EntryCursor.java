/*
 * Empty base type that each source casts to its own cursor class.
 */
package com.ixdaria.encryptedio;

public class EntryCursor
{
}
