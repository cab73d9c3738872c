/*
 * Writes vmx, disk descriptor and extent files into a temp folder and runs VmxFileList over them.
 * File access goes through a VmFileAccessor backed by the local file system, so every path is read
 * and checked as a plain file. loadInfo gives the display name and UUID, and loadFilePaths
 * collects the disk files. getFiles is compared against a TreeSet of absolute paths, so order
 * doesn't matter.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VmxFileListTest
{
	@TempDir
	File dir;

	/**
	 * Writes the text into the named file under dir and returns it; the name may include a
	 * subfolder that already exists.
	 */
	private File write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** A VM's files are its hard disks and their existing extents; CD images and missing extents are left out. */
	@Test
	void aLocalVmListsItsDisksAndExtents() throws Exception
	{
		// scsi0:0 is a hard disk and ide1:0 is a CD image, so only the first may be listed. The
		// space-separated uuid.bios must come back from getUuidIfLoaded as one dashed string.
		File vmx = write("vm.vmx", "displayName = \"Test VM\"\nuuid.bios = \"56 4d 9c 8a 12 34 56 78-9a bc de f0 12 34 56 78\"\n"
			+ "scsi0:0.fileName = \"vm.vmdk\"\nscsi0:0.deviceType = \"scsi-hardDisk\"\nide1:0.fileName = \"cd.iso\"\nide1:0.deviceType = \"cdrom-image\"\n");
		write("vm.vmsd", "");
		// The descriptor names two extents, but only vm-s001.vmdk is written, so vm-s002.vmdk must
		// be left out as missing.
		File vmdk = write("vm.vmdk", "# Disk DescriptorFile\nRW 4192256 SPARSE \"vm-s001.vmdk\"\nRW 2048 SPARSE \"vm-s002.vmdk\"\n");
		File extent = write("vm-s001.vmdk", "x");
		write("cd.iso", "x");
		// fetchToLocal returns the path unchanged, and copyToLocal and refresh do nothing, since
		// every file is already on the local disk.
		VmxFileList vm = new VmxFileList(vmx.getPath(), new VmFileAccessor()
		{
			public boolean exists(String path) { return new File(path).exists(); }
			public long getSize(String path) { return new File(path).length(); }
			public InputStream openInputStream(String path) throws java.io.IOException { return new FileInputStream(path); }
			public void copyToLocal(String path, String localPath) {}
			public String fetchToLocal(String path) { return path; }
			public List listFiles(String directory) { return Arrays.asList(new File(directory).list()); }
			public void refresh() {}
		});
		vm.loadInfo();
		vm.loadFilePaths();
		assertEquals("Test VM", vm.getDisplayName());
		assertEquals("564d9c8a-1234-5678-9abc-def012345678", vm.getUuidIfLoaded());
		// Only the descriptor and its one existing extent are expected; cd.iso and vm.vmsd must
		// not appear.
		assertEquals(new TreeSet(Arrays.asList(vmdk.getAbsolutePath(), extent.getAbsolutePath())), vm.getFiles());
	}

	/** A disk in another folder keeps the extents beside it; a VM without a snapshot file (.vmsd) lists its disks too. */
	@Test
	void aDiskInAnotherFolderListsItsOwnExtents() throws Exception
	{
		// The vmx names the disk by an absolute path in other/, and no vm.vmsd is written. The
		// extent d-s001.vmdk must therefore be found beside its descriptor in other/, not beside
		// the vmx.
		new File(dir, "other").mkdir();
		File vmdk = write("other/d.vmdk", "# Disk DescriptorFile\nRW 2048 SPARSE \"d-s001.vmdk\"\n");
		File extent = write("other/d-s001.vmdk", "x");
		File vmx = write("vm.vmx", "scsi0:0.fileName = \"" + vmdk.getAbsolutePath() + "\"\n");
		VmxFileList vm = new VmxFileList(vmx.getPath(), new VmFileAccessor()
		{
			public boolean exists(String path) { return new File(path).exists(); }
			public long getSize(String path) { return new File(path).length(); }
			public InputStream openInputStream(String path) throws java.io.IOException { return new FileInputStream(path); }
			public void copyToLocal(String path, String localPath) {}
			public String fetchToLocal(String path) { return path; }
			public List listFiles(String directory) { return Arrays.asList(new File(directory).list()); }
			public void refresh() {}
		});
		// Only loadFilePaths is called here; the file list comes out without loadInfo.
		vm.loadFilePaths();
		assertEquals(new TreeSet(Arrays.asList(vmdk.getAbsolutePath(), extent.getAbsolutePath())), vm.getFiles());
	}
}
