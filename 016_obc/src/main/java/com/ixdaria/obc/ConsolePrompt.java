/*
 * Prints a prompt and reads one line from standard input, one byte at a time.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class ConsolePrompt
{
 private String prompt;

 public ConsolePrompt(String inPrompt)
 {
  prompt = inPrompt;
 }

 public final String getPrompt()
 {
  return prompt;
 }

 /**
  * Stops at end of stream, '\n' or '\r'. A backspace deletes the last buffered character and does
  * nothing on an empty buffer, so the input "ab\bc\n" returns "ac".
  */
 public String readLine() throws IOException
 {
  System.out.print(prompt);
  StringBuffer buffer = new StringBuffer(30);
  while (true)
  {
   int read = System.in.read();
   if (read == -1)
    break;
   char ch = (char)read;
   if (ch == '\n' || ch == '\r')
   {
    break;
   }

   if (ch == '\b')
   {
    if (buffer.length() == 0)
    {
     ;
    }
    else
    {
     buffer.setLength(buffer.length() - 1);
    }
   }
   else
   {
    buffer.append(ch);
   }
  }

  // Discard the input still buffered after the line
  int i = System.in.available();
  // Reads only as many bytes as are available without blocking, such as the '\n' of a "\r\n" pair,
  // which would otherwise end the next read at once.
  for (int j = 0; j < i; j++)
  {
   char ch = (char) System.in.read();
  }

  return buffer.toString();
 }
}
