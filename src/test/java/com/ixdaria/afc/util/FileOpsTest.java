package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.util.nix.NixFileList;
import com.ixdaria.ani.util.NativeFile;

class FileOpsTest
{
	@TempDir
	File tmp;

	@Test
	void nixFileListFlagsSymbolicLinksThroughFileUtil() throws Exception
	{
		File target = new File(tmp, "target");
		target.mkdir();
		File link = new File(tmp, "link");
		Files.createSymbolicLink(link.toPath(), target.toPath());

		NixFileList list = new NixFileList();
		list.addFile(link.getPath(), 0, 0, 0755, true, 0, 0);
		list.addFile(target.getPath(), 0, 0, 0755, true, 0, 0);

		assertTrue(((NixFileList.NixFile) list.get(0)).isLink());
		assertFalse(((NixFileList.NixFile) list.get(1)).isLink());
	}

	@Test
	void pathsOfEitherPlatformSplitOnTheirOwnSeparator()
	{
		assertEquals("C:\\dir", FileOps.getParent("C:\\dir\\file.txt"));
		assertEquals("C:\\", FileOps.getParent("C:\\dir\\"));
		assertEquals("/", FileOps.getParent("/usr"));
		assertEquals("", FileOps.getParent("file"));
		assertEquals("file.txt", FileOps.getName("/a/b/file.txt/"));
		assertEquals('\\', FileOps.getSeparator("C:\\dir"));
		assertEquals('/', FileOps.getSeparator("/usr/lib"));
	}

	@Test
	void rootsAndNetworkPaths()
	{
		assertEquals("C:\\", FileOps.getRootPath("C:\\dir\\file"));
		assertEquals("\\\\host\\share\\", FileOps.getRootPath("\\\\host\\share\\dir"));
		assertEquals("/", FileOps.getRootPath("/usr/lib"));
		assertNull(FileOps.getRootPath("dir/file"));
		assertTrue(FileOps.isRootPath("C:\\"));
		assertFalse(FileOps.isRootPath("C:\\dir"));

		assertTrue(FileOps.isUncServer("\\\\host\\"));
		assertFalse(FileOps.isUncServer("\\\\host\\share"));
		assertEquals("host", FileOps.getUncHost("\\\\host\\share\\dir"));
		assertEquals("share", FileOps.getUncShare("\\\\host\\share\\dir"));
		assertNull(FileOps.getUncShare("\\\\host"));
		assertEquals("\\\\host\\share\\dir", FileOps.normalizeNetworkPath("\\\\host\\\\share//dir\\"));
	}

	@Test
	void fileOperations() throws Exception
	{
		File dir = new File(tmp, "a/b");
		assertTrue(FileOps.mkdirs(dir, true));
		File f = new File(dir, "f");
		FileOps.setLength(f, 10);
		assertEquals(10, f.length());
		f.setLastModified(1000000000000L);
		File copy = new File(tmp, "c/copy");
		FileOps.copyFile(f, copy);
		assertEquals(10, copy.length());
		assertEquals(f.lastModified(), copy.lastModified());

		FileOps.removeOlderFiles(new File(tmp, "a"), 2000000000000L, true);
		assertFalse(f.exists());
		assertFalse(dir.exists());

		assertTrue(FileOps.deleteAll(tmp.getPath() + "/c"));
		assertFalse(new File(tmp, "c").exists());
		assertThrows(FileNotFoundException.class, () -> FileOps.getCanonicalPath(new File(tmp, "none").getPath()));
	}

	@Test
	void linkEntriesTellTheKindOfTheirTarget() throws Exception
	{
		File dir = new File(tmp, "dir");
		dir.mkdir();
		File file = new File(tmp, "file");
		file.createNewFile();
		Files.createSymbolicLink(new File(tmp, "toDir").toPath(), dir.toPath());
		Files.createSymbolicLink(new File(tmp, "toFile").toPath(), file.toPath());
		Files.createSymbolicLink(new File(tmp, "dangling").toPath(), new File(tmp, "gone").toPath());

		NativeFile toDir = FileOps.getNativeFile(new File(tmp, "toDir").getPath(), false);
		assertEquals(33, toDir.getLinkType());
		assertEquals(dir.getPath(), toDir.getCanonicalPath());
		assertEquals(0, FileOps.getLinkTargetType(toDir));
		assertEquals(2, FileOps.getLinkTargetType(FileOps.getFileEntry(new File(tmp, "toFile").getPath(), false)));
		assertEquals(1, FileOps.getLinkTargetType(FileOps.getNativeFile(new File(tmp, "dangling").getPath(), false)));
		assertEquals(1, FileOps.getNativeFile(new File(tmp, "toDir").getPath(), true).getLinkType());
		assertNull(FileOps.getNativeFile(new File(tmp, "gone").getPath(), false));
	}
}
