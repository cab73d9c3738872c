package com.ixdaria.obc;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.io.File;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * What saved VMware configuration needs of the connection it is backed up from or restored to:
 * the service instance, the stream codec, the datastore its paths are relative to, and the abort
 * flag of the running job.
 */
public class ConnectionContext {

	private static final Logger log = Logger.getLogger(ConnectionContext.class);

	private static File fileFolder = new File(System.getProperty("java.io.tmpdir"));

	private final ServiceInstance serviceInstance;
	private final StreamCodec streamCodec = new StreamCodec();
	private final String datastore;
	private volatile boolean aborted = false;


	public ConnectionContext(ServiceInstance serviceInstance, String datastore) {
		this.serviceInstance = serviceInstance;
		this.datastore = datastore;
	} // constructor


	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	} // getServiceInstance


	public StreamCodec getStreamCodec() {
		return streamCodec;
	} // getStreamCodec


	// The saved definition is applied as it was read.
	public CustomFieldDef resolveFieldDef(CustomFieldDef def) {
		return def;
	} // resolveFieldDef


	public void abort() {
		aborted = true;
	} // abort


	public boolean isAborted() {
		return aborted;
	} // isAborted


	public String describeField(String typeLabel, String name) {
		return typeLabel + " \"" + name + "\"";
	} // describeField


	public void reportStatus(String status, String description, String name, Object detail) {
		log.info("[" + status + "] " + description + (detail == null ? "" : " " + detail));
	} // reportStatus


	public void logInfo(String message) {
		log.info(message);
	} // logInfo


	// "[datastore] folder/file" -> "folder/file"
	public String collapsePath(String path) {
		if (path == null)
			return null;
		if (path.startsWith("[") && path.indexOf(']') > 0)
			return path.substring(path.indexOf(']') + 1).trim();
		return path;
	} // collapsePath


	// "folder/file" -> "[datastore] folder/file"; a path that names its datastore stays as it is.
	public String expandPath(String path) {
		if (path == null || path.startsWith("["))
			return path;
		return "[" + datastore + "] " + path;
	} // expandPath


	public String normalizePath(String path) {
		if (path == null)
			return null;
		String normal = path.replace('\\', '/');
		while (normal.contains("//"))
			normal = normal.replace("//", "/");
		return normal;
	} // normalizePath


	public Datacenter getDatacenter(ManagedEntity entity) {
		ManagedEntity current = entity;
		while (current != null && !(current instanceof Datacenter))
			current = current.getParent();
		return (Datacenter)current;
	} // getDatacenter


	public boolean waitForTask(Task task) throws RemoteException, InterruptedException {
		return Task.SUCCESS.equals(task.waitForTask());
	} // waitForTask


	public static String getFilePath(String fileName) {
		return new File(fileFolder, fileName).getPath();
	} // getFilePath

} // ConnectionContext
