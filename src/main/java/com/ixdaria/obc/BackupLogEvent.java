package com.ixdaria.obc;

/**
 * One entry of a backup log as a job hands it to its listeners. The job fills in the fields
 * that apply; a number that does not apply is -1, a text that does not apply empty.
 */
public class BackupLogEvent
{
	public String message = "";
	public String key = "";
	public String value = "";
	public String path = "";
	public String detail = "";
	public String fileName = "";
	public int progress = -1;
	public int index = -1;
	public int percent = -1;
	public int level = -1;
	public int code = -1;
	public int id = -1;
	public int type = -1;
	public int size = -1;
}
