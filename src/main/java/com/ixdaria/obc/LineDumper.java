package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A console prompt: prints its lines and the question, then reads the answer typed.
 */
public class LineDumper
{
	/** One reader for every prompt, so input typed ahead is not lost between questions. */
	private static final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

	private final String[] lines;
	private final String question;

	public LineDumper(String[] lines, String question)
	{
		this.lines = lines;
		this.question = question;
	}

	public final void printArguments()
	{
		for (int i = 0; lines != null && i < lines.length; i++)
			System.out.println(lines[i]);
		System.out.print(question);
		System.out.flush();
	}

	/** The answer without surrounding blanks; empty at the end of the input. */
	public final String readOutput() throws IOException
	{
		String answer = console.readLine();
		return answer == null ? "" : answer.trim();
	}
}
