package com.ixdaria.obc;

class SizeSumCollector
    implements SizeCallback
{
    long total;
    private final SizeSummary owner;

    SizeSumCollector(final SizeSummary arg)
    {
        owner = arg;
    }



    public void accept(String name, long size)
    {
        total += size;
    }
}
