package com.ixdaria.backup;

// marker interface
public interface Marker {}
