package com.ixdaria.obc;

public class Descriptor {

  private DescriptorSource source;

  public final String toString() {
    return source.getDescription();
  }
}
