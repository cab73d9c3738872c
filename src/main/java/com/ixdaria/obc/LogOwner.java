package com.ixdaria.obc;

/**
 * The owner a ConsoleLogger is made for; the logger writes to standard output on its own.
 */
interface LogOwner
{
}
