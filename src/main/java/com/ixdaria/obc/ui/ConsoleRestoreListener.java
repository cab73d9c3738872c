package com.ixdaria.obc.ui;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.EventAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

/**
 * Prints what a restore or decrypt job started from the command line reports: its start, its
 * warnings and errors and its end message, one line each on standard output. As the job's confirm
 * dialog it asks on the console whether a file already at its target is overwritten, and reads
 * the answer from standard input: 1 yes, 2 yes to all, 3 no, 4 no to all.
 */
public class ConsoleRestoreListener extends EventAdapter implements ConfirmDialog
{
	private BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

	private int result = -1;

	public void onStarted(ListenerEvent event)
	{
		print(event);
	}

	public void onWarning(ListenerEvent event)
	{
		print(event);
	}

	public void onError(ListenerEvent event)
	{
		print(event);
	}

	public void onStopped(ListenerEvent event)
	{
		print(event);
	}

	/**
	 * The file is the fourth argument, as the restore task passes it. An answer that is not a
	 * number ends the job with the NumberFormatException parseInt throws.
	 */
	@SneakyThrows
	public void show(int msgType, String title, String msg, String targetFile, String ask)
	{
		System.out.print("Found a file with the same filename \n" + targetFile + "\nDo you want to overwrite this file with the backup file?" + "\n 1.YES    2.YES TO ALL    3.NO    4.NO TO ALL   >>");
		result = Integer.parseInt(console.readLine());
	}

	public int getResult()
	{
		return result;
	}

	private void print(ListenerEvent event)
	{
		if (event.getData() != null)
			System.out.println(event.getData());
	}
}
