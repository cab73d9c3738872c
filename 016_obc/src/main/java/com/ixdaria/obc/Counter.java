/*
 * A synchronized counter: nextValue returns the current value and then adds one, starting from 0
 * unless another initial value is given.
 */
package com.ixdaria.obc;

public class Counter
{
 private int value;

 public Counter()
 {
  this(0);
 }

 public Counter(int inInitValue)
 {
  value = inInitValue;
 }

 public final synchronized int nextValue()
 {
  return value++;
 }
}
