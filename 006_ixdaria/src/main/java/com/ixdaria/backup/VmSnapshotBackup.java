/*
 * Backs up one vSphere virtual machine by walking its datastore folder over a shell connection and
 * passing each file it finds to handler objects chosen by the caller. backupSnapshots does the
 * work. It refreshes an expired connection and, when asked, removes and retakes the backup
 * snapshot through VmGate. It hands the VM entry and the .vmxf, .nvram, .vmsd and .vmsn files to
 * handlers, then, if disks are requested, follows every virtual disk's descriptor, extents and
 * parent chain. backup and backupRemotely differ only in the handlers and flags they pass, and
 * backupRemotely then starts a background copier. Descriptors are copied to a local temp folder
 * and parsed by readVmdkHeader, and the remoteStorage field is the shell connection shared by all
 * these steps.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VmGate;
import com.ixdaria.obc.core.ObcRes;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class VmSnapshotBackup extends BasicVm {
	/**
	 * Supplies the refresh, datastore list, shell connections and the credentials used for VmGate
	 * logins.
	 */
	VSphereConnection connection;
	VirtualMachine vm;
	/**
	 * Current shell connection. It is set to null after each explicit disconnect so that the
	 * finally block in backupSnapshots only closes a connection still in use.
	 */
	RemoteStorage remoteStorage = null;
	/**
	 * Formats the current time that goes into the description of the snapshot taken in
	 * backupSnapshots.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Distinct from the copiedFiles parameters. backupRemotely clears it, ListingCollector and
	 * CollectingFileHandler fill it, and it is then passed to deleteFiles and VmFileCopier.
	 */
	List copiedFiles = new ArrayList(50);
	/**
	 * Null until backupRemotely starts a copier on its own thread; getCopyRunner exposes it.
	 */
	VmFileCopier copyRunner;
	/**
	 * Passed to VmFileCopier, so it must be set with setListener before backupRemotely if the
	 * copier is to report anything.
	 */
	VmListener listener;

	/**
	 * The display path passed to the superclass joins the connection address and the VM name with
	 * one backslash; for example, address esxhost and name web01 give esxhost\web01.
	 */
	public VmSnapshotBackup(VSphereConnection connection,String id,String type,String name,String hostName,boolean enable,VirtualMachine vm) {
		super(id,type,name,hostName,new StringBuffer().append(connection.getAddress()).append("\\").append(name).toString(),enable);
		this.connection = connection;
		this.vm = vm;
	}

	public void setListener(VmListener listener) {
		this.listener = listener;
	}

	/**
	 * vmHandler gets the VM entry, vmxfCallback gets each .vmxf file, fileHandler gets each
	 * .nvram, .vmsd and .vmsn file, diskVisitor gets disk datastores and descriptor or extent
	 * paths, and skipListener gets independent disks. tempPath, copiedFiles, diskVisitor and the
	 * disk steps are reached only when copyDisks is true. Each isCancelled check returns silently,
	 * and the finally block still closes any open connection or gate session.
	 */
	public void backupSnapshots(PathTransferHandler vmHandler,PathTransferCallback vmxfCallback,boolean takeSnapshot,FileHandler fileHandler,boolean copyDisks,boolean runningVm,StatusListener statusListener,String tempPath,List copiedFiles,ListingVisitor diskVisitor,SkipListener skipListener,CancelCheck rtscheck) throws VmException,IOException {
		// The refresh runs only when ConnectionCache reports expiry, and a refresh failure becomes
		// a VmException with code 1026.
		if (ConnectionCache.isExpired()) {
			try {
				if (false) {
					throw (HypervisorException)null;
				}
				this.connection.refresh();
			} catch (HypervisorException e) {
				throw new VmException(new StringBuffer().append("Cannot refresh server connection (code 1026) ").append(e.getMessage()).toString());
			}
		}
		// vmGate and errorCode are declared outside the try so the finally block can log out a
		// gate session left open by an exception or an early return. errorCode[1] is the value
		// appended to the snapshot error messages.
		VmGate vmGate = null;
		int cellIdx = -1;
		long[] errorCode = new long[2];
		try {
			if (takeSnapshot) {
				vmGate = new VmGate();
				if (vmGate.loginHypervisor(connection.url,connection.username2,
																	connection.password,errorCode) != 0) {
					throw new VmException(new StringBuffer().append("Cannot take snapshot of VM (code 7017). internal error code:").append(errorCode[1]).toString());
				}
				// Calls removeSnapshot for the fixed backup snapshot name again and again, and
				// stops only when it returns a negative value.
				while (true) {
					cellIdx = vmGate.removeSnapshot(path,"__snapshot_for_backup__",errorCode);
					if (cellIdx < 0) {
						break;
					}
				}
				// Logging out and nulling vmGate right away keeps the finally block from logging
				// out a second time.
				vmGate.logoutHypervisor(errorCode);
				vmGate = null;
			}
			if (rtscheck.isCancelled()) {
				return;
			}
			VmResource[] datastoreList = null;
			try {
				if (false) {
					throw (HypervisorException)null;
				}
				datastoreList = this.connection.getResources();
			} catch (HypervisorException e) {
				throw new VmException(new StringBuffer().append("Failed to take snapshot of VM during examining datastores (code 7024). Detail reason: ").append(e.getMessage()).toString());
			}
			String vmxfPath = null;
			boolean foundDatastore = false;
			// Takes the first datastore whose bracketed prefix matches the VM path. remotePath
			// becomes the datastore form of the VM entry, and vmxfPath its parent folder, which
			// every later listing and handler call uses. If no datastore matches, the result is
			// code 7027.
			String remotePath = path;
			for (int k = 0; k < datastoreList.length; k++) {
				DatastoreVolume datastore = (DatastoreVolume)datastoreList[k];
				if (datastore.hasBracketedPrefix(remotePath)) {
					foundDatastore = true;
					remotePath = toDatastorePath(remotePath,datastore);
					vmxfPath = PathUtil.getParentPath(remotePath);
					break;
				}
			}
			if (!foundDatastore) {
				throw new VmException("Failed to take snapshot of VM during examining datastore path (code 7027).");
			}
			try {
				remoteStorage = connection.openShellConnection();
			} catch (HypervisorException e) {
				throw new VmException(e.getMessage());
			}
			if (rtscheck.isCancelled()) {
				return;
			}
			// vmHandler receives the parent folder and the last path element, so the VM entry is
			// handled as a single name under vmxfPath.
			String vmFolder = new File(remotePath).getName();
			vmHandler.handle(remoteStorage,vmxfPath,vmFolder);
			if (rtscheck.isCancelled()) {
				return;
			}
			// The folder is listed only once, here. The .vmxf pass and the later .nvram, .vmsd and
			// .vmsn passes all filter this same listing, which is read before any new snapshot is
			// taken.
			List fileListing = remoteStorage.listFiles(vmxfPath);
			List matchingFiles = new LinkedList();
			if (findFilesWithSuffix(fileListing,".vmxf",matchingFiles)) {
				for (int k = 0; k < matchingFiles.size(); k++) {
					String fileName = (String)matchingFiles.get(k);
					String baseName = new File(fileName).getName();
					// Each match is split into parent folder and base name because vmxfCallback
					// takes them separately.
					vmxfCallback.process(remoteStorage,PathUtil.getParentPath(fileName),baseName);
					if (rtscheck.isCancelled()) {
						return;
					}
				}
			}
			// The shell connection is closed before the gate session is opened, and disconnect
			// errors are ignored.
			try {
				remoteStorage.disconnect();
				remoteStorage = null;
			} catch (IOException e) {
			}
			if (takeSnapshot) {
				vmGate = new VmGate();
				if (vmGate.loginHypervisor(connection.url,connection.username2,
																	connection.password,errorCode) != 0) {
					throw new VmException(new StringBuffer().append("Cannot take snapshot of VM (code 7017). internal error code:").append(errorCode[1]).toString());
				}
				if (rtscheck.isCancelled()) {
					return;
				}
				// The snapshot description is a fixed prefix followed by the current local time in
				// the dateFormat pattern, and a nonzero return is reported with code 7021.
				if (vmGate.takeSnapshot(path,"__snapshot_for_backup__",new StringBuffer().append("Snapshot taken for backup ").append(dateFormat.format(Calendar.getInstance().getTime())).toString(),errorCode) != 0) {
					throw new VmException(new StringBuffer().append("Failed to take snapshot of VM (code 7021). internal error code:").append(errorCode[1]).toString());
				}
				if (rtscheck.isCancelled()) {
					return;
				}
				vmGate.logoutHypervisor(errorCode);
				vmGate = null;
			}
			try {
				remoteStorage = connection.openShellConnection();
			} catch (HypervisorException e) {
				throw new VmException(e.getMessage());
			}
			// matchingFiles is reused, and findFilesWithSuffix only appends, so it is cleared
			// before each suffix pass.
			matchingFiles.clear();
			if (findFilesWithSuffix(fileListing,".nvram",matchingFiles)) {
				for (int k = 0; k < matchingFiles.size(); k++) {
					fileHandler.handleFile(remoteStorage,(String)matchingFiles.get(k));
					if (rtscheck.isCancelled()) {
						return;
					}
				}
			}
			matchingFiles.clear();
			if (findFilesWithSuffix(fileListing,".vmsd",matchingFiles)) {
				for (int k = 0; k < matchingFiles.size(); k++) {
					fileHandler.handleFile(remoteStorage,(String)matchingFiles.get(k));
					if (rtscheck.isCancelled()) {
						return;
					}
				}
			}
			matchingFiles.clear();
			if (findFilesWithSuffix(fileListing,".vmsn",matchingFiles)) {
				for (int k = 0; k < matchingFiles.size(); k++) {
					fileHandler.handleFile(remoteStorage,(String)matchingFiles.get(k));
					if (rtscheck.isCancelled()) {
						return;
					}
				}
			}
			try {
				remoteStorage.disconnect();
				remoteStorage = null;
			} catch (IOException e) {
			}
			// Without copyDisks the method ends after the metadata files. backup relies on this,
			// because it passes null for tempPath, copiedFiles and diskVisitor.
			if (!copyDisks) {
				return;
			}
			VirtualMachineConfigInfo vmConfig;
			// A stopped VM uses its own configuration. For a running VM the disks are read from
			// the configuration of the current snapshot instead.
			if (!runningVm) {
				vmConfig = vm.getConfig();
			} else {
				VirtualMachineSnapshot vs = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(connection.serviceInstance.getServerConnection(),vm.getSnapshot().getCurrentSnapshot());
				vmConfig = vs.getConfig();
				// On ESX or ESXi, when the current snapshot's configuration name is not the backup
				// snapshot name, the snapshot tree is searched breadth-first from the roots. The
				// queue holds arrays of siblings, children are queued as they are met, and a miss
				// raises code 7029.
				if (connection.isEsxi() || connection.isEsx()) {
					if (!vmConfig.name.equals("__snapshot_for_backup__")) {
						List redoCandidates = new ArrayList(100);
						VirtualMachineSnapshotTree[] rootSnapshots = vm.getSnapshot().getRootSnapshotList();
						redoCandidates.add(rootSnapshots);
						boolean found = false;
						while (redoCandidates.size() > 0) {
							VirtualMachineSnapshotTree[] vmst = (VirtualMachineSnapshotTree[])redoCandidates.remove(0);
							for (int k = 0; k < vmst.length; k++) {
								VirtualMachineSnapshotTree sst = vmst[k];
								if (sst.getName().equals("__snapshot_for_backup__")) {
									found = true;
									VirtualMachineSnapshot vs2 = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(connection.serviceInstance.getServerConnection(),sst.snapshot);
									vmConfig = vs2.getConfig();
									// This break leaves only the current sibling array; the while
									// loop keeps draining the queued arrays until the queue is
									// empty.
									break;
								}
								VirtualMachineSnapshotTree[] subTrees = sst.getChildSnapshotList();
								if (subTrees != null) {
									redoCandidates.add(subTrees);
								}
							}
						}
						if (!found) {
							throw new VmException("Failed to take snapshot of VM during examining datastore path (code 7029).");
						}
					}
				}
			}
			try {
				remoteStorage = connection.openShellConnection();
			} catch (HypervisorException e) {
				throw new VmException(e.getMessage());
			}
			if (rtscheck.isCancelled()) {
				return;
			}
			// Each VirtualDisk device is one chain to walk: its descriptor, that descriptor's
			// extents, then every parent descriptor. Devices of other types are passed over.
			VirtualDevice[] hwDevices = vmConfig.hardware.device;
		nextDevice:
			for (int k = 0; k < hwDevices.length; k++) {
				VirtualDevice hwDevice = hwDevices[k];
				if (hwDevice instanceof VirtualDisk) {
					VirtualDisk virDisk = (VirtualDisk)hwDevice;
					VirtualDeviceFileBackingInfo deviceInfo = (VirtualDeviceFileBackingInfo)virDisk.backing;
					// skip disks whose backing reports an independent disk mode
					Method[] deviceMethodList = deviceInfo.getClass().getMethods();
					// Every public method whose name starts with getDiskMode is called by
					// reflection. A result containing independent in any letter case skips the
					// disk. Reflection failures are swallowed, and the disk is then processed as
					// usual.
					for (int i = 0; i < deviceMethodList.length; i++) {
						Method vc_method = deviceMethodList[i];
						if (vc_method.getName().startsWith("getDiskMode")) {
							try {
								String dcmd = (String)vc_method.invoke(deviceInfo);
								if (dcmd.toLowerCase().indexOf("independent") > -1) {
									skipListener.onSkipped(deviceInfo.getFileName());
									continue nextDevice;
								}
							} catch (IllegalAccessException illegalaccessexception) {
							} catch (IllegalArgumentException illegalargumentexception) {
							} catch (InvocationTargetException invocationtargetexception) {
							}
						}
					}
					String vmdkFile = deviceInfo.getFileName();
					// Every datastore whose [name] prefix matches the disk file is visited, and
					// dsFound keeps the last such match for the path conversion below. No match
					// raises code 9021.
					boolean matchedDatastore = false;
					DatastoreVolume dsFound = null;
					for (int i = 0; i < datastoreList.length; i++) {
						if (vmdkFile.startsWith(new StringBuffer().append("[").append(datastoreList[i].getName()).append("]").toString())) {
							matchedDatastore = true;
							DatastoreVolume usedDatastore = (DatastoreVolume)datastoreList[i];
							dsFound = usedDatastore;
							diskVisitor.visitDisk(usedDatastore);
							if (rtscheck.isCancelled()) {
								return;
							}
						}
					}
					if (!matchedDatastore) {
						throw new VmException(new StringBuffer().append("Cannot find the datastore (code 9021) for the virtual harddisk with path: ").append(vmdkFile).toString());
					}
					String vmdkPath = toDatastorePath(vmdkFile,dsFound);
					// The descriptor path is visited before readVmdkHeader copies that descriptor
					// into tempPath and records it in copiedFiles.
					diskVisitor.visitFile(remoteStorage,vmdkPath);
					if (rtscheck.isCancelled()) {
						return;
					}
					String vmdkFolder = PathUtil.getParentPath(vmdkPath);
					ConfigRecord vmdkRecord = null;
					try {
						vmdkRecord = readVmdkHeader(vmdkPath,tempPath,copiedFiles,rtscheck);
					} catch (IOException e) {
						throw new VmException(e.getMessage());
					}
					// Extent names from the descriptor are visited relative to the descriptor's
					// folder by plain concatenation. When a name is absolute, the first datastore
					// with a matching bracketed prefix is also visited.
					for (int i = 0; i < vmdkRecord.items.size(); i++) {
						String flatFile = (String)vmdkRecord.items.get(i);
						diskVisitor.visitFile(remoteStorage,new StringBuffer().append(vmdkFolder).append(flatFile).toString());
						if (rtscheck.isCancelled()) {
							return;
						}
						if (PathUtil.isAbsolutePath(flatFile)) {
							for (int j = 0; j < datastoreList.length; j++) {
								DatastoreVolume va = (DatastoreVolume)datastoreList[j];
								if (va.hasBracketedPrefix(flatFile)) {
									diskVisitor.visitDisk(va);
									if (rtscheck.isCancelled()) {
										return;
									}
									break;
								}
							}
						}
					}
					// Follow parentFileNameHint up the chain until a descriptor with parentCID
					// ffffffff is read; relative hints resolve against the current descriptor's folder.
					while (!vmdkRecord.name.equals("ffffffff")) {
						// For example, if vmdkFolder ends in vm/ and the hint is base.vmdk,
						// nextFile is that folder followed by base.vmdk. The extents of base.vmdk
						// are then visited under nextFile's folder, which also becomes vmdkFolder
						// for the next parent.
						String nextFile = null;
						if (PathUtil.isAbsolutePath(vmdkRecord.title)) {
							nextFile = vmdkRecord.title;
							for (int j = 0; j < datastoreList.length; j++) {
								DatastoreVolume va = (DatastoreVolume)datastoreList[j];
								if (va.hasBracketedPrefix(nextFile)) {
									diskVisitor.visitDisk(va);
									if (rtscheck.isCancelled()) {
										return;
									}
									break;
								}
							}
						} else {
							nextFile = new StringBuffer().append(vmdkFolder).append(vmdkRecord.title).toString();
						}
						diskVisitor.visitFile(remoteStorage,nextFile);
						if (rtscheck.isCancelled()) {
							return;
						}
						try {
							vmdkRecord = readVmdkHeader(nextFile,tempPath,copiedFiles,rtscheck);
						} catch (IOException e) {
							throw new VmException(e.getMessage());
						}
						String nextFolder = PathUtil.getParentPath(nextFile);
						vmdkFolder = nextFolder;
						for (int j = 0; j < vmdkRecord.items.size(); j++) {
							diskVisitor.visitFile(remoteStorage,new StringBuffer().append(nextFolder).append(vmdkRecord.items.get(j)).toString());
							if (rtscheck.isCancelled()) {
								return;
							}
						}
						// statusListener receives the absolute local path of each parent
						// descriptor once it has been copied and read.
						if (statusListener != null) {
							String diskFilename = PathUtil.getFileName(nextFile);
							statusListener.onMessage(new File(tempPath,diskFilename).getAbsolutePath());
						}
					}
					// The disk's own descriptor is reported last, after all of its parents.
					if (statusListener != null) {
						String baseDiskFile = PathUtil.getFileName(vmdkPath);
						statusListener.onMessage(new File(tempPath,baseDiskFile).getAbsolutePath());
					}
				}
			}
		} catch (VmException vme) {
			// Each catch rethrows with the exception's class name, its message and its full stack
			// trace text in one message. VmException and IOException keep their types, and any
			// other Throwable becomes an IOException.
			if (VMwareBackupManager.debug) {
				vme.printStackTrace();
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			vme.printStackTrace(printWriter);
			throw new VmException(new StringBuffer().append(vme.getClass().getName()).append(":").append(vme.getMessage()).append("\n").append(stringWriter.toString()).toString());
		} catch (IOException ioe) {
			if (VMwareBackupManager.debug) {
				ioe.printStackTrace();
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			ioe.printStackTrace(printWriter);
			throw new IOException(new StringBuffer().append(ioe.getClass().getName()).append(":").append(ioe.getMessage()).append("\n").append(stringWriter.toString()).toString());
		} catch (Throwable t) {
			if (VMwareBackupManager.debug) {
				t.printStackTrace();
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			throw new IOException(new StringBuffer().append(t.getClass().getName()).append(":").append(t.getMessage()).append("\n").append(stringWriter.toString()).toString());
		} finally {
			// Releases only what was not already closed and nulled above, which covers early
			// returns on cancellation as well as exceptions.
			if (remoteStorage != null) {
				remoteStorage.disconnect();
			}
			if (vmGate != null) {
				vmGate.logoutHypervisor(errorCode);
			}
		}
	}

	/**
	 * Removes and retakes the backup snapshot, then copies only the VM entry and its .vmxf files
	 * into tempPath, adding each source path to copiedFiles. The .nvram, .vmsd and .vmsn files go
	 * to NullFileHandler, and disks are not read.
	 */
	public void backup(String tempPath,List copiedFiles,CancelCheck rtscheck) throws VmException,IOException {
		boolean takeSnapshot = true;
		boolean copyDisks = false;
		boolean runningVm = false;
		StatusListener statusListener = null;
		SkipListener skipListener = new NullSkipListener(this);
		backupSnapshots(new SnapshotFileCopier(this,tempPath,copiedFiles,rtscheck),new DiskFileCopier(this,tempPath,copiedFiles,rtscheck),takeSnapshot,new NullFileHandler(this),copyDisks,runningVm,statusListener,null,null,null,skipListener,rtscheck);
	}

	/**
	 * Walks the VM without taking a snapshot. Metadata files and every disk, extent and parent
	 * path go into the copiedFiles field, while readVmdkHeader copies each descriptor into
	 * tempPath and records it in the copiedFiles parameter. Independent disks are reported to the
	 * event listener. The method returns without waiting for the copier thread, and the returned
	 * set holds each distinct datastore entry once, in first-visit order.
	 */
	public Set backupRemotely(String tempPath,List copiedFiles,BackupSetEvent listener,ObcRes res,CancelCheck rtscheck) throws VmException,IOException {
		this.copiedFiles.clear();
		boolean takeSnapshot = false;
		boolean copyDisks = true;
		boolean runningVm = true;
		ListingCollector diskVisitor = new ListingCollector(this);
		StatusListener statusListener = null;
		SkipListener skipListener = new IndependentDiskSkipNotifier(this,listener,res);
		backupSnapshots(new NullDiskFileSink(this),new NullDiskFileVisitor(this),takeSnapshot,new CollectingFileHandler(this),copyDisks,runningVm,statusListener,tempPath,copiedFiles,diskVisitor,skipListener,rtscheck);
		try {
			remoteStorage = connection.openShellConnection();
		} catch (HypervisorException e) {
			throw new VmException(e.getMessage());
		}
		remoteStorage.deleteFiles(this.copiedFiles);
		// The connection opened just above is not disconnected here; it is handed to VmFileCopier
		// together with both lists and the listener.
		copyRunner = new VmFileCopier(connection,remoteStorage,tempPath,path,this.copiedFiles,copiedFiles,this.listener,rtscheck);
		new Thread(copyRunner,"t-RemotelyCopyVmFilesRunner").start();
		LinkedHashSet linkedHashSet = new LinkedHashSet();
		linkedHashSet.addAll(diskVisitor.items);
		return Collections.unmodifiableSet(linkedHashSet);
	}

	public VmState getState() {
		return new ConnectionSettings(this,true,-1,null,null,null);
	}

	/**
	 * Converts through toUrlPath, then turns both slashes and backslashes into the datastore's
	 * separator; with separator / a result of a\b/c becomes a/b/c.
	 */
	private String toDatastorePath(String path,DatastoreVolume datastore) {
		return datastore.toUrlPath(path).replace("/",datastore.separator).replace("\\",datastore.separator);
	}

	/**
	 * Appends, in listing order, every entry ending with suffix (case-sensitive) to holder without
	 * clearing it first. Returns whether at least one entry matched, so an empty listing returns
	 * false.
	 */
	private boolean findFilesWithSuffix(List files,String suffix,List holder) {
		boolean matched = false;
		for (int m = 0; m < files.size(); m++) {
			String snapshotFile = (String)files.get(m);
			if (snapshotFile.endsWith(suffix)) {
				matched = true;
				holder.add(snapshotFile);
			}
		}
		return matched;
	}

	/**
	 * Copies the descriptor into targetPath and parses it. parentCID goes into name, the
	 * createType line into label, the unquoted parentFileNameHint into title when parentCID is not
	 * ffffffff, and each quoted string on the extent lines into items. Codes 7400 to 7451 identify
	 * the marker that was missing or out of order.
	 */
	private ConfigRecord readVmdkHeader(String vmdkPath,String targetPath,List copiedFiles,CancelCheck rtscheck) throws IOException {
		int m = 4096;
		byte[] stream = new byte[m];
		String decodedText = null;
		ConfigRecord vmdkHeader = new ConfigRecord();
		InputStream txtStream = openVmdk(vmdkPath,targetPath,copiedFiles,rtscheck);
		try {
		int offset = 0;
		// All marker searches run on this first 4096-byte buffer only; only the extent loop below
		// reads further.
		txtStream.read(stream,offset,stream.length);
		// the text descriptor starts at the "version=" marker
		byte[] versionPattern = {'v','e','r','s','i','o','n','='};
		int recordOffset = -1;
		// j0 always equals k. Stopping eight bytes short of the end keeps stream[j0 + v] inside
		// the array.
		for (int k = 0,j0 = 0; k < stream.length - versionPattern.length; k++,j0++) {
			boolean foundVersionBanner = true;
			for (int v = 0; v < versionPattern.length; v++) {
				if (versionPattern[v] != stream[j0 + v]) {
					foundVersionBanner = false;
					break;
				}
			}
			if (foundVersionBanner) {
				recordOffset = j0;
				break;
			}
		}
		if (recordOffset == -1) {
			throw new IOException("Error during reading vmdk file (code 7400: missing marker)");
		}
		// ISO-8859-1 maps each byte to exactly one char, so an index in decodedText plus
		// recordOffset names the same byte in stream, and the extent scan depends on that.
		decodedText = new String(stream,recordOffset,stream.length - recordOffset,"ISO-8859-1");
		int scanPos = -1;
		scanPos = decodedText.indexOf("parentCID=",offset);
		if (scanPos == -1) {
			throw new IOException("Error during reading vmdk file (code 7401: missing parentCID)");
		}
		vmdkHeader.typeCode = scanPos;
		scanPos = decodedText.indexOf("\n",vmdkHeader.typeCode);
		if (scanPos == -1) {
			throw new IOException("Error during reading vmdk file (code 7402: corrupted parentCID)");
		}
		vmdkHeader.size = scanPos;
		// The value starts 10 characters after the marker, the length of parentCID=, and runs to
		// the end of the line, so parentCID=ffffffff yields ffffffff.
		vmdkHeader.name = decodedText.substring(vmdkHeader.typeCode + 10,vmdkHeader.size).trim();
		scanPos = decodedText.indexOf("createType",vmdkHeader.typeCode);
		if (scanPos == -1) {
			throw new IOException("Error during reading vmdk file (code 7404: missing createType)");
		}
		vmdkHeader.count = scanPos;
		// createType must start after the end of the parentCID line; otherwise the result is code
		// 7406.
		if (vmdkHeader.count < vmdkHeader.size) {
			throw new IOException("Error during reading vmdk file (code 7406: corrupted createType)");
		}
		scanPos = decodedText.indexOf("\n",vmdkHeader.count);
		if (scanPos == -1) {
			throw new IOException("Error during reading vmdk file (code 7405: corrupted createType)");
		}
		vmdkHeader.flags = scanPos;
		vmdkHeader.label = decodedText.substring(vmdkHeader.count,vmdkHeader.flags);
		if (!vmdkHeader.name.equals("ffffffff")) {
			scanPos = decodedText.indexOf("parentFileNameHint=\"",vmdkHeader.flags);
			if (scanPos > -1) {
				vmdkHeader.width = scanPos;
				scanPos = decodedText.indexOf("\n",vmdkHeader.width);
				if (scanPos == -1) {
					throw new IOException("Error during reading vmdk file (code 7451: corrupted parentFileNameHint)");
				}
				vmdkHeader.height = scanPos;
				// Adding 20 skips parentFileNameHint=" including the opening quote, and the next
				// line drops the final character, the closing quote, so
				// parentFileNameHint="base.vmdk" yields base.vmdk.
				vmdkHeader.title = decodedText.substring(vmdkHeader.width + 20,vmdkHeader.height).trim();
				vmdkHeader.title = vmdkHeader.title.substring(offset,vmdkHeader.title.length() - 1);
			}
		}
		scanPos = decodedText.indexOf("Extent description",vmdkHeader.flags);
		if (scanPos == -1) {
			throw new IOException("Error during reading vmdk file (code 7421: corrupted Extent-description)");
		}
		// 18 is the length of Extent description, so depth points just past the marker. Whitespace
		// after it is skipped, with code 7424 if the buffer runs out, and i-- steps back onto the
		// first non-whitespace byte.
		vmdkHeader.depth = scanPos + 18;
		int i = recordOffset + vmdkHeader.depth;
		while (isWhitespace(stream[i++])) {
			if (i >= stream.length) {
				throw new IOException("Error during reading vmdk file (code 7424: corrupted Extent-description)");
			}
		}
		i--;
		StringBuffer recordBuf = new StringBuffer(128);
		StringBuffer itemBuf = new StringBuffer(128);
		boolean recording = false;
		// Reads byte by byte and stores each quoted substring as one item, until a line is empty
		// after trimming; for RW 4192256 VMFS "disk-flat.vmdk" the item is disk-flat.vmdk. A blank
		// line ending in a carriage return still stops the loop, because isLineBreak checks only
		// newline and trim removes the carriage return.
		while (true) {
			char ch = (char)stream[i];
			if (isLineBreak(ch)) {
				String record = recordBuf.toString();
				recordBuf.setLength(0);
				if (record.trim().equals("")) {
					break;
				}
			} else {
				recordBuf.append(ch);
				if (ch == '"') {
					if (recording) {
						String item = itemBuf.toString();
						vmdkHeader.items.add(item);
						itemBuf.setLength(0);
						recording = false;
					} else {
						recording = true;
					}
				} else if (recording) {
					itemBuf.append(ch);
				}
			}
			i++;
			// At the end of the buffer, the next bytes are read into the same array and the scan
			// restarts at index 0.
			if (i >= stream.length) {
				txtStream.read(stream,0,stream.length);
				i = 0;
			}
		}
		return vmdkHeader;
		} finally {
			// Only the stream is closed; the local copy of the descriptor stays in targetPath.
			txtStream.close();
		}
	}

	private boolean isLineBreak(char ch) {
		return ch == '\n';
	}

	private boolean isWhitespace(byte b) {
		char ch = (char)b;
		return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
	}

	/**
	 * Uses the remoteStorage field, so a shell connection must already be open. The descriptor is
	 * copied into targetPath and recorded in copiedFiles, and the caller must close the returned
	 * buffered stream over the local copy.
	 */
	private InputStream openVmdk(String vmdkPath,String targetPath,List copiedFiles,CancelCheck rtscheck) throws IOException {
		String vmdkFolder = PathUtil.getParentPath(vmdkPath);
		String vmdkFile = PathUtil.getFileName(vmdkPath);
		copyFile(remoteStorage,vmdkFolder,vmdkFile,targetPath,copiedFiles,rtscheck);
		File file = new File(targetPath,vmdkFile);
		FileInputStream fileInputStream = new FileInputStream(file);
		return new BufferedInputStream(fileInputStream,4096);
	}

	/**
	 * Records sourcePath and filename joined with no separator added, so the entry contains a
	 * separator only if sourcePath ends with one. Nothing is recorded when putFileWithProgress
	 * throws.
	 */
	private void copyFile(RemoteStorage rs, String sourcePath, String filename, String destPath, List copiedFiles, CancelCheck rtscheck) throws IOException {
		rs.putFileWithProgress(sourcePath,filename,destPath,rtscheck);
		copiedFiles.add(new StringBuffer().append(sourcePath).append(filename).toString());
	}

	public Hypervisor getHypervisor() {
		return connection;
	}

	public VmFileCopier getCopyRunner() {
		return copyRunner;
	}

	/**
	 * Static bridge that lets the copier classes in this package call the private copyFile on a
	 * given instance.
	 */
	static void copyFileOf(VmSnapshotBackup obj,RemoteStorage rs,String sourcePath,String filename,String destPath,List copiedFiles,CancelCheck rtscheck) throws IOException {
		obj.copyFile(rs,sourcePath,filename,destPath,copiedFiles,rtscheck);
	}
}
