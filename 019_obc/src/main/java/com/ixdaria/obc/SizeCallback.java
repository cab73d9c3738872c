package com.ixdaria.obc;

interface SizeCallback
{
    void accept(String name, long size);
}
