package com.ixdaria.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A prompt of the console menu: some lines of text, then the question on the line the answer is
 * typed on.
 */
public class ConsolePrompt
{
	private final String[] lines;
	private final String question;

	public ConsolePrompt(String[] lines, String question)
	{
		this.lines = lines;
		this.question = question;
	}

	public void display()
	{
		for (int i = 0; i < lines.length; i++)
			System.out.println(lines[i]);
		System.out.print(question);
		System.out.flush();
	}

	public void show()
	{
		display();
	}

	/**
	 * Reads one line from the console, without its line end and surrounding blanks. It reads
	 * byte by byte, so nothing after the line is taken from the input that the next prompt reads.
	 * The end of the input gives what was typed so far ("" when nothing).
	 */
	public String readInput() throws IOException
	{
		InputStream in = System.in;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		return line.toString().trim();
	}

	public String getInput() throws IOException
	{
		return readInput();
	}
}
