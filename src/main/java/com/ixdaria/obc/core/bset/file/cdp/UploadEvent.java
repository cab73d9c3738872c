package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.obc.Chainable;
import com.ixdaria.obc.FileTableEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One change the CDP service has seen: the path, the path it was renamed to (action 4), the action
 * (1 new or changed, 2 deleted, 4 renamed), whether it is done and the jobs that put it off. The
 * CDP job takes it as its upload event; the CDP change lists (SftIndexFile) keep each, as a
 * CdpFileEntry, under its key, the path (a rename: "from&to").
 */
public class UploadEvent extends FileTableEntry
{
	private String path;

	private String toPath;

	private byte action;

	private boolean done = false;

	private ArrayList skippedJobs = new ArrayList();

	public UploadEvent()
	{
		this("", "", (byte) 0);
	}

	public UploadEvent(String path, String toPath, byte action)
	{
		this.path = path;
		this.toPath = toPath;
		this.action = action;
	}

	public Chainable next()
	{
		return new UploadEvent();
	}

	public void writeData(DataOutput output) throws IOException
	{
		output.writeUTF(path);
		output.writeUTF(toPath);
		output.writeByte(action);
		output.writeBoolean(done);
		output.writeInt(skippedJobs.size());
		for (int i = 0; i < skippedJobs.size(); i++)
		{
			output.writeUTF((String) skippedJobs.get(i));
		}
	}

	public void readData(DataInput input) throws IOException
	{
		path = input.readUTF();
		toPath = input.readUTF();
		action = input.readByte();
		done = input.readBoolean();
		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			skippedJobs.add(input.readUTF());
		}
	}

	public String getKey()
	{
		return getName();
	}

	public String getPath()
	{
		return path;
	}

	public String getToPath()
	{
		return toPath;
	}

	/**
	 * The path it was renamed to, under the name the CDP job reads it by.
	 */
	public String getNewPath()
	{
		return toPath;
	}

	public byte getType()
	{
		return action;
	}

	public void setAction(byte action)
	{
		this.action = action;
	}

	public boolean isDone()
	{
		return done;
	}

	public void setDone(boolean done)
	{
		this.done = done;
	}

	/**
	 * True when the job of this path has put the change off to a later job.
	 */
	public boolean isSkipped(String jobPath)
	{
		return skippedJobs.contains(jobPath);
	}

	public void markSkipped(String jobPath)
	{
		if (!skippedJobs.contains(jobPath))
		{
			skippedJobs.add(jobPath);
		}
	}
}
