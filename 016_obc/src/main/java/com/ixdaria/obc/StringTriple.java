/*
 * Holds three strings. The no-argument constructor leaves all three empty, and the other
 * constructor stores its arguments as given, including nulls.
 */
package com.ixdaria.obc;

public class StringTriple
{
 private String first = "", second = "", third = "";

 public StringTriple()
 {
 }

 public StringTriple(String inFirst, String inSecond, String inThird)
 {
  first  = inFirst;
  second = inSecond;
  third  = inThird;
 }

 public final String getFirst()
 {
  return first;
 }

 public final String getSecond()
 {
  return second;
 }

 public final String getThird()
 {
  return third;
 }
}
