/*
 * Holds four strings set once by the constructor and read through getters, with no setters. The
 * empty-string defaults are always overwritten by the constructor's arguments, null included.
 */
package com.ixdaria.obc;

/**
 * Holds four Strings
 */
public class StringQuad {
 private String first = "";
 private String second = "";
 private String third = "";
 private String fourth = "";

 public StringQuad(String first, String second, String third, String fourth) {
  this.first = first;
  this.third = third;
  this.second = second;
  this.fourth = fourth;
 }

 public final String getFirst() {
  return first;
 }

 public final String getSecond() {
  return second;
 }

 public final String getThird() {
  return third;
 }

 public final String getFourth() {
  return fourth;
 }
}
