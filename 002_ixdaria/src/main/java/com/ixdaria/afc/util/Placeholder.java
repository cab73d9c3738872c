package com.ixdaria.afc.util;

/**
 * Empty class with no members or behaviour.
 */
class Placeholder
{
}
