/*
 * A NamedEntry holding an id and name plus three strings (path, job name and target) that are set
 * once in the constructor and exposed only through getters.
 */
package com.ixdaria.encryptedio;

public class BackupSetEntry extends NamedEntry {

	private String path;
	private String jobName;
	private String target;

	public BackupSetEntry(long id, String name, String path, String jobName, String target) {
		super(id, name);
		this.path = path;
		this.jobName = jobName;
		this.target = target;
	}

	public String getPath() {
		return path;
	}

	public String getJobName() {
		return jobName;
	}

	public String getTarget() {
		return target;
	}
}
