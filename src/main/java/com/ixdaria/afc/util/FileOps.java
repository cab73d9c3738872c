package com.ixdaria.afc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.ani.util.FileEntryBase;
import com.ixdaria.ani.util.NativeFile;

/**
 * File and path operations used all over the client. Paths given as strings may come from another
 * platform (a Windows path on a Unix machine and the reverse), so the separator of a path is taken
 * from the path itself and only falls back to the local one.
 */
public class FileOps {
    private static final int BUFFER_SIZE = 65536;

    // ---------------------------------------------------------------- path strings

    /**
     * The separator a path uses: a backslash if it has one, else a slash if it has one, else the
     * local separator.
     */
    public static char getSeparator(String path) {
        if (path != null) {
            if (path.indexOf('\\') >= 0) return '\\';
            if (path.indexOf('/') >= 0) return '/';
        }
        return File.separatorChar;
    }

    public static char getSeparatorChar(String path) { return getSeparator(path); }
    public static char getSeparatorOf(String path) { return getSeparator(path); }
    public static char detectSeparator(String path) { return getSeparator(path); }
    public static char pathSeparator(String path) { return getSeparator(path); }

    /** The separator of the path as a one-character string. */
    public static String getSeparatorSuffix(String path) {
        return String.valueOf(getSeparator(path));
    }

    /** The last character of the path, or 0 for an empty path. */
    public static char lastCharOf(String path) {
        return path == null || path.length() == 0 ? 0 : path.charAt(path.length() - 1);
    }

    private static String stripTrailingSeparator(String path) {
        char sep = getSeparator(path);
        while (path.length() > 1 && path.charAt(path.length() - 1) == sep && !isRootPath(path)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The part of the path before its last separator, ignoring a trailing separator; a root keeps
     * its separator ("C:\", "/"). Null for null, "" for a path without a separator.
     */
    public static String getParent(String path) {
        if (path == null) return null;
        path = stripTrailingSeparator(path);
        int idx = path.lastIndexOf(getSeparator(path));
        if (idx < 0) return "";
        String parent = path.substring(0, idx);
        if (parent.length() == 0 || (parent.length() == 2 && parent.charAt(1) == ':')) {
            return path.substring(0, idx + 1);
        }
        return parent;
    }

    /** The parent as with getParent, with the given separator. */
    public static String getParent(String path, String separator) {
        if (path == null) return null;
        while (path.length() > separator.length() && path.endsWith(separator)) {
            path = path.substring(0, path.length() - separator.length());
        }
        int idx = path.lastIndexOf(separator);
        return idx < 0 ? "" : path.substring(0, idx);
    }

    public static String getParentPath(String path) { return getParent(path); }
    public static String getDirectory(String path) { return getParent(path); }
    public static String getDirPath(String path) { return getParent(path); }

    /** The last element of the path, ignoring a trailing separator. */
    public static String getName(String path) {
        if (path == null) return null;
        path = stripTrailingSeparator(path);
        int idx = path.lastIndexOf(getSeparator(path));
        return idx < 0 ? path : path.substring(idx + 1);
    }

    public static String getFileName(String path) { return getName(path); }
    public static String getBaseName(String path) { return getName(path); }
    public static String baseName(String path) { return getName(path); }
    public static String getLeafName(String path) { return getName(path); }
    public static String toNodeName(String path) { return getName(path); }

    /** The first element of the path ("host" of \\host\share, "C:" of C:\dir, "usr" of /usr/bin). */
    public static String getLeadingName(String path) {
        char sep = getSeparator(path);
        int start = 0;
        while (start < path.length() && path.charAt(start) == sep) start++;
        int end = path.indexOf(sep, start);
        return end < 0 ? path.substring(start) : path.substring(start, end);
    }

    /** The parent and the child joined with the parent's separator. */
    public static String joinPath(String parent, String child) {
        if (parent == null || parent.length() == 0) return child;
        char sep = getSeparator(parent);
        return parent.charAt(parent.length() - 1) == sep ? parent + child : parent + sep + child;
    }

    /** The path with a separator at its end. */
    public static String normalizeFolder(String path) {
        char sep = getSeparator(path);
        return path.length() > 0 && path.charAt(path.length() - 1) == sep ? path : path + sep;
    }

    /** The path with the local separator and no trailing separator (but a root keeps its own). */
    public static String normalizePath(String path) {
        if (path == null) return null;
        String s = toSystemPath(path);
        return stripTrailingSeparator(s);
    }

    public static String normalize(String path) { return normalizePath(path); }
    public static String normalizeRoot(String path) { return normalizePath(path); }
    public static String localize(String path) { return toSystemPath(path); }

    /** The path with both kinds of separator turned into the local one. */
    public static String toSystemPath(String path) {
        if (path == null) return null;
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** The path with backslashes turned into slashes. */
    public static String convertPath(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    public static String encodePath(String path) { return convertPath(path); }

    /** The path with slashes turned into the local separator. */
    public static String decodePath(String path) { return toSystemPath(path); }

    /** Paths are compared ignoring case on Windows. */
    public static String normalizeCase(String path) {
        return path != null && File.separatorChar == '\\' ? path.toLowerCase() : path;
    }

    /** A name that can be used as a file name: the characters no file system takes become '_'. */
    public static String toSafeFileName(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append("\\/:*?\"<>|".indexOf(c) >= 0 || c < ' ' ? '_' : c);
        }
        return sb.toString();
    }

    /** Whether the path has none of the characters no file system takes in a path. */
    public static boolean isValidPath(String path) {
        if (path == null || path.trim().length() == 0) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if ("*?\"<>|".indexOf(c) >= 0 || c < ' ') return false;
        }
        return true;
    }

    /** The path if it is valid, else null. */
    public static String checkPath(String path) {
        return isValidPath(path) ? path : null;
    }

    /**
     * The canonical form of the path (links resolved).
     * @throws FileNotFoundException if there is no such file or it can't be resolved
     */
    public static String getCanonicalPath(String path) throws FileNotFoundException {
        File f = new File(path);
        if (!f.exists()) throw new FileNotFoundException(path);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(path + " (" + e.getMessage() + ")");
        }
    }

    public static String toCanonicalPath(String path) throws FileNotFoundException { return getCanonicalPath(path); }

    /** The canonical form of the path, or the absolute one where the file system can't tell. */
    public static String resolvePath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    /** A network path with backslashes, runs of separators made one and none at its end. */
    public static String normalizeNetworkPath(String path) {
        StringBuffer sb = new StringBuffer("\\\\");
        String rest = path.substring(2).replace('/', '\\');
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '\\' && (sb.charAt(sb.length() - 1) == '\\' || i == rest.length() - 1)) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- roots and network paths

    /** Whether the path is a network path, \\host\share or //host/share. */
    public static boolean isNetworkPath(String path) {
        return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
    }

    /** Whether the path is a network server alone, \\host with no share. */
    public static boolean isUncServer(String path) {
        if (!isNetworkPath(path)) return false;
        String rest = stripTrailingSeparator(path.substring(2));
        return rest.length() > 0 && rest.indexOf(getSeparator(path)) < 0;
    }

    /** The host of a network path, or null for a local one. */
    public static String getUncHost(String path) {
        return isNetworkPath(path) ? getLeadingName(path) : null;
    }

    /** The share of a network path, or null if it has none. */
    public static String getUncShare(String path) {
        if (!isNetworkPath(path)) return null;
        char sep = getSeparator(path);
        int hostEnd = path.indexOf(sep, 2);
        if (hostEnd < 0) return null;
        int shareEnd = path.indexOf(sep, hostEnd + 1);
        String share = shareEnd < 0 ? path.substring(hostEnd + 1) : path.substring(hostEnd + 1, shareEnd);
        return share.length() == 0 ? null : share;
    }

    public static String getShare(String path) { return getUncShare(path); }

    /** \\host\share of a network path, or null. */
    public static String getUncRoot(String path) {
        String share = getUncShare(path);
        if (share == null) return null;
        char sep = getSeparator(path);
        return "" + sep + sep + getUncHost(path) + sep + share;
    }

    public static String getNetworkRoot(String path) { return getUncRoot(path); }

    /** \\host\share of a network path, "" for another. */
    public static String getSharePart(String path) {
        String root = getUncRoot(path);
        return root == null ? "" : root;
    }

    /** The drive of a Windows path ("C:"), "" if it has none. */
    public static String getDrivePart(String path) {
        return path != null && path.length() >= 2 && path.charAt(1) == ':' ? path.substring(0, 2) : "";
    }

    /**
     * The root of the path: "C:\" for a drive path, \\host\share\ for a network path, "/" for a
     * Unix one; null for a relative path.
     */
    public static String getRootPath(String path) {
        if (path == null) return null;
        if (getDrivePart(path).length() > 0) {
            return getDrivePart(path) + (path.length() > 2 ? path.charAt(2) : '\\');
        }
        if (isNetworkPath(path)) {
            String root = getUncRoot(path);
            return root == null ? null : root + getSeparator(path);
        }
        return path.startsWith("/") ? "/" : null;
    }

    public static String toRootPath(String path) { return getRootPath(path); }

    /** Whether the path is a root itself. */
    public static boolean isRootPath(String path) {
        String root = getRootPath(path);
        if (root == null) return false;
        return path.equals(root) || path.equals(root.substring(0, root.length() - 1));
    }

    public static boolean isVolumeRoot(String path) { return isRootPath(path); }

    /** A path the backup can't treat as a plain file or folder: a network server or a device path. */
    public static boolean isSpecialPath(String path) {
        return isUncServer(path) || (path != null && (path.startsWith("\\\\?\\") || path.startsWith("\\\\.\\")));
    }

    /** 4 for a network path, 3 for a root, 2 for a folder, 1 for a file, 0 for a path that doesn't exist. */
    public static int getPathType(String path) {
        if (isNetworkPath(path)) return 4;
        if (isRootPath(path)) return 3;
        File f = new File(path);
        if (!f.exists()) return 0;
        return f.isDirectory() ? 2 : 1;
    }

    /** The path of a volume path, made canonical. */
    public static String resolveVolumePath(String path) {
        return resolvePath(path);
    }

    /**
     * The kind of drive of a root: 4 network, 3 fixed; 1 when the root does not exist. The values
     * are those of the Windows drive types.
     */
    public static int getDriveType(String root) {
        if (isNetworkPath(root)) return 4;
        return new File(root).exists() ? 3 : 1;
    }

    public static boolean isRemovableDrive(File file) {
        return getDriveType(file.getPath()) == 2;
    }

    /** The roots of the local file systems. */
    public static String[] listRoots() {
        File[] roots = File.listRoots();
        String[] paths = new String[roots == null ? 0 : roots.length];
        for (int i = 0; i < paths.length; i++) paths[i] = roots[i].getPath();
        return paths;
    }

    public static String[] getRoots() { return listRoots(); }
    public static String[] getRootPaths() { return listRoots(); }
    public static String[] listRootPaths() { return listRoots(); }
    public static String[] getVolumeRoots() { return listRoots(); }

    public static File[] getRootList() { return File.listRoots(); }

    /** The index of a root among listRoots, -1 if it is not one of them. */
    public static int indexOfRoot(String root) {
        String[] roots = listRoots();
        for (int i = 0; i < roots.length; i++) {
            if (normalizeCase(roots[i]).equals(normalizeCase(root))) return i;
        }
        return -1;
    }

    public static int getRootIndex(String root) { return indexOfRoot(root); }

    // ---------------------------------------------------------------- file tests

    public static boolean exists(File file) { return file != null && file.exists(); }
    public static boolean fileExists(File file) { return exists(file); }
    public static boolean isPresent(File file) { return exists(file); }
    public static boolean checkDir(File dir) { return dir.isDirectory(); }

    /** Whether the file or a link by that name is there, even a link whose target is gone. */
    public static boolean existsOnFilesystem(File file) {
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    public static boolean isDeleted(File file) { return !existsOnFilesystem(file); }
    public static boolean isDirectory(File file) { return file.isDirectory(); }
    public static boolean isFile(File file) { return file.isFile(); }
    public static boolean isRegularFile(File file) { return Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS); }
    public static boolean isSymbolicLink(File file) { return Files.isSymbolicLink(file.toPath()); }
    public static boolean isSymlink(File file) { return isSymbolicLink(file); }
    public static boolean isLink(File file) { return isSymbolicLink(file); }

    /**
     * Makes the path of a link of the given type (34 a folder link, others a file link) that a
     * restore points at its target later; without the native library it is made as a plain
     * folder or file.
     */
    public static boolean createLink(byte linkType, String path) {
        File file = new File(path);
        try {
            return linkType == 34 ? file.mkdirs() : file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
    public static boolean isVisibleFile(File file) { return !file.isHidden(); }
    public static boolean isReadOnly(File file) { return file.exists() && !file.canWrite(); }
    public static boolean canDelete(File file) { return file.exists() && file.getAbsoluteFile().getParentFile().canWrite(); }

    /** A file that a listing shows but that is not on disk, such as a drive root that is not ready. */
    public static boolean isVirtualFile(File file) {
        return !file.exists() && !existsOnFilesystem(file);
    }

    /** Whether the folder has no entries (a file or a missing folder is not empty). */
    public static boolean isEmptyDirectory(File dir) {
        String[] names = dir.list();
        return names != null && names.length == 0;
    }

    /** Whether a Unix permission string ("rwsr-xr-x") has set-uid, set-gid or sticky bits. */
    public static boolean isSpecialPermission(String perm) {
        return perm != null && (perm.indexOf('s') >= 0 || perm.indexOf('S') >= 0 || perm.indexOf('t') >= 0 || perm.indexOf('T') >= 0);
    }

    /** Files outside the home folder are named by their absolute path. */
    public static boolean shouldUseAbsolutePath(File file) {
        return file.isAbsolute();
    }

    /** The target of a symbolic link, null if the path is not one. */
    public static String readLink(String path) {
        try {
            Path p = Paths.get(path);
            return Files.isSymbolicLink(p) ? Files.readSymbolicLink(p).toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- file entries

    /**
     * The entry of the file as the file system gives it now; with followLinks the entry of a
     * link's target, else of the link itself (link type 33). A folder that is no link has type 0
     * and a file 2, the object types the backup engine keeps. Null if the path can't be read.
     */
    public static NativeFile getNativeFile(String path, boolean followLinks) {
        try {
            Path p = Paths.get(path);
            BasicFileAttributes attrs = followLinks ? Files.readAttributes(p, BasicFileAttributes.class)
                : Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            byte linkType = attrs.isSymbolicLink() ? (byte) 33 : attrs.isOther() ? (byte) 34 : attrs.isDirectory() ? (byte) 0 : (byte) 2;
            String target = attrs.isSymbolicLink() ? Files.readSymbolicLink(p).toString() : "";
            String permission = "";
            try {
                permission = PosixFilePermissions.toString(followLinks ? Files.getPosixFilePermissions(p)
                    : Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS));
            } catch (UnsupportedOperationException e) {
                // no Unix permissions on this file system
            }
            return new NativeFile(path, attrs.isDirectory(), attrs.size(), attrs.lastModifiedTime().toMillis(),
                linkType, target, permission);
        } catch (IOException e) {
            return null;
        }
    }

    public static NativeFile getFileInfo(String path, boolean followLinks) { return getNativeFile(path, followLinks); }
    public static NativeFile getFile(String path, boolean followLinks) { return getNativeFile(path, followLinks); }
    public static NativeFile getLinkTarget(String path, boolean followLinks) { return getNativeFile(path, followLinks); }

    /** The entry of the file as a FileEntry; null if the path can't be read. */
    public static FileEntry getFileEntry(String path, boolean followLinks) {
        NativeFile f = getNativeFile(path, followLinks);
        return f == null ? null : new FileEntry(f.getPath(), f.isDir(), f.getSize(), f.getLastModified(), f.getLinkType(),
            f.FileSystemObjectTargetPath());
    }

    public static FileEntry getEntry(String path, boolean followLinks) { return getFileEntry(path, followLinks); }
    public static FileEntry createNativeFile(String path, boolean followLinks) { return getFileEntry(path, followLinks); }
    public static FileEntry getFileSystemObject(String path, boolean followLinks) { return getFileEntry(path, followLinks); }

    /**
     * What a link's target is: 0 a folder, 2 a file, 1 for no link or a target that is gone.
     */
    public static byte getLinkTargetType(FileEntryBase entry) {
        if (!entry.isLink()) return 1;
        File target = new File(entry.getCanonicalPath());
        if (!target.isAbsolute()) target = new File(new File(entry.getPath()).getParentFile(), entry.getCanonicalPath());
        if (!target.exists()) return 1;
        return target.isDirectory() ? (byte) 0 : (byte) 2;
    }

    public static byte getTargetType(FileEntryBase entry) { return getLinkTargetType(entry); }

    // ---------------------------------------------------------------- sizes and times

    public static long length(File file) { return file.length(); }
    public static long fileLength(File file) { return file.length(); }
    public static long getSize(File file) { return file.length(); }
    public static long lastModified(File file) { return file.lastModified(); }
    public static long getLastModified(File file) { return file.lastModified(); }
    public static long getModifiedTime(File file) { return file.lastModified(); }

    public static boolean setLastModified(File file, long time) { return file.setLastModified(time); }

    /** The size of a file, or of all files under a folder. */
    public static long getTotalSize(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) total += getTotalSize(children[i]);
        return total;
    }

    /** Cuts or extends the file to the length. */
    public static void setLength(File file, long length) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.setLength(length);
        } finally {
            raf.close();
        }
    }

    /** Empties the file, making it if it is not there. */
    public static void clearFile(File file) throws IOException {
        new FileOutputStream(file).close();
    }

    public static boolean setReadOnly(File file, boolean readOnly) { return file.setWritable(!readOnly); }

    /** Sets the Unix permission bits (as in chmod, 0755) where the file system has them. */
    public static boolean setPermissions(File file, int mode) {
        try {
            Set perms = new java.util.HashSet();
            PosixFilePermission[] all = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ };
            for (int i = 0; i < all.length; i++) {
                if ((mode & (1 << i)) != 0) perms.add(all[i]);
            }
            Files.setPosixFilePermissions(file.toPath(), perms);
            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- making folders and files

    /** Makes the folder and its parents; with force, a file in the way is deleted first. */
    public static boolean mkdirs(File dir, boolean force) {
        if (dir.isDirectory()) return true;
        if (force && dir.exists()) dir.delete();
        return dir.mkdirs();
    }

    public static boolean mkdirs(File dir) { return mkdirs(dir, false); }
    public static boolean makeDirs(File dir) { return mkdirs(dir, false); }
    public static boolean makeDirs(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean makeDir(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean makeDirectories(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean createDir(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean createDirs(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean createDirectory(File dir) { return mkdirs(dir, false); }
    public static boolean createDirectory(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean createDirectories(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean ensureDir(File dir) { return mkdirs(dir, false); }
    public static boolean ensureDirectory(File dir) { return mkdirs(dir, false); }
    public static boolean ensureDirectory(File dir, boolean force) { return mkdirs(dir, force); }
    public static boolean prepareDir(File dir) { return mkdirs(dir, false); }

    /** Makes the one folder; with force, its parents too. */
    public static boolean mkdir(File dir, boolean force) {
        if (dir.isDirectory()) return true;
        return force ? dir.mkdirs() : dir.mkdir();
    }

    /** Deletes the folder with all it holds and makes it again, empty. */
    public static boolean recreateDirectory(File dir) {
        deleteAll(dir);
        return dir.mkdirs();
    }

    /** Makes the file, empty, if it is not there; with makeParents, its folder too. */
    public static boolean createFile(File file, boolean makeParents) {
        try {
            if (makeParents && file.getAbsoluteFile().getParentFile() != null) {
                mkdirs(file.getAbsoluteFile().getParentFile());
            }
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean create(File file, boolean makeParents) { return createFile(file, makeParents); }
    public static boolean ensureFile(File file, boolean makeParents) { return createFile(file, makeParents); }

    /** Makes a symbolic link at linkPath to targetPath; type 1 is a folder link (same on Unix). */
    public static void createSymlink(byte type, String linkPath, String targetPath) throws IOException {
        Files.createSymbolicLink(Paths.get(linkPath), Paths.get(targetPath));
    }

    // ---------------------------------------------------------------- deleting

    public static boolean delete(File file) { return file.delete(); }
    public static boolean deleteFile(File file) { return file.delete(); }
    public static boolean removeFile(File file) { return file.delete(); }
    public static boolean deleteByPath(String path) { return new File(path).delete(); }

    /** Deletes a file that is read-only too. */
    public static boolean forceDelete(File file) {
        if (file.delete() || !file.exists()) return true;
        file.setWritable(true);
        return file.delete();
    }

    /** Deletes the file, or the folder with all it holds; links are deleted, not followed. */
    public static boolean deleteAll(File file) {
        if (file.isDirectory() && !isSymbolicLink(file)) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) deleteAll(children[i]);
        }
        return file.delete() || !existsOnFilesystem(file);
    }

    public static boolean deleteAll(String path) { return deleteAll(new File(path)); }
    public static boolean deleteTree(File file) { return deleteAll(file); }
    public static boolean deleteTree(String path) { return deleteAll(new File(path)); }
    public static boolean deletePath(String path) { return deleteAll(new File(path)); }
    public static boolean deleteFolder(String path) { return deleteAll(new File(path)); }
    public static boolean deleteDir(File dir) { return deleteAll(dir); }
    public static boolean deleteDirectory(File dir) { return deleteAll(dir); }
    public static boolean deleteRecursive(File file) { return deleteAll(file); }
    public static boolean deleteRecursively(File file) { return deleteAll(file); }
    public static boolean deleteQuietly(File file) { return file != null && deleteAll(file); }

    /** Deletes what the folder holds and keeps the folder. */
    public static void cleanDir(File dir) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteAll(children[i]);
    }

    /** Deletes the folder if it holds nothing. */
    public static boolean deleteIfEmpty(File dir) {
        return isEmptyDirectory(dir) && dir.delete();
    }

    /**
     * Deletes the files (and, with recursive, the files in sub-folders) last changed before the
     * time; a sub-folder left empty goes too.
     */
    public static void removeOlderFiles(File dir, long time, boolean recursive) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File f = children[i];
            if (f.isDirectory()) {
                if (recursive) {
                    removeOlderFiles(f, time, true);
                    deleteIfEmpty(f);
                }
            } else if (f.lastModified() < time) {
                f.delete();
            }
        }
    }

    public static void purge(File dir, long time, boolean recursive) { removeOlderFiles(dir, time, recursive); }
    public static void purgeExpired(File dir, long time, boolean recursive) { removeOlderFiles(dir, time, recursive); }
    public static void purgeOldFiles(File dir, long time, boolean recursive) { removeOlderFiles(dir, time, recursive); }
    public static void cleanup(File dir, long time, boolean recursive) { removeOlderFiles(dir, time, recursive); }

    /** As removeOlderFiles with a time that many milliseconds before now. */
    public static void expireFiles(File dir, long maxAge, boolean recursive) {
        removeOlderFiles(dir, System.currentTimeMillis() - maxAge, recursive);
    }

    public static void deleteOlder(File dir, long maxAge, boolean recursive) { expireFiles(dir, maxAge, recursive); }
    public static void deleteDir(File dir, long maxAge, boolean recursive) { expireFiles(dir, maxAge, recursive); }
    public static void setTimeout(File dir, long maxAge, boolean recursive) { expireFiles(dir, maxAge, recursive); }

    /**
     * Makes room for a new copy of the file: the older copies file.1 .. file.(count-1) move one up,
     * the oldest goes, and the file becomes file.1.
     */
    public static void prepareForReplace(File file, int count) {
        new File(file.getPath() + "." + (count - 1)).delete();
        for (int i = count - 2; i >= 1; i--) {
            File f = new File(file.getPath() + "." + i);
            if (f.exists()) f.renameTo(new File(file.getPath() + "." + (i + 1)));
        }
        if (file.exists()) file.renameTo(new File(file.getPath() + ".1"));
    }

    // ---------------------------------------------------------------- copying and moving

    /** Renames the file, replacing a file already at the new name. */
    public static boolean rename(File from, File to) {
        if (from.renameTo(to)) return true;
        if (to.isFile() && to.delete()) return from.renameTo(to);
        return false;
    }

    public static boolean renameFile(File from, File to) { return rename(from, to); }

    /** Moves the file, copying it and deleting the source where a rename can't (another volume). */
    public static void move(File from, File to) throws IOException {
        if (rename(from, to)) return;
        copyFile(from, to);
        if (!from.delete()) throw new IOException("Cannot delete " + from.getPath());
    }

    public static void moveFile(File from, File to) throws IOException { move(from, to); }

    /** Copies the file with its last-modified time; the folder of the copy is made. */
    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        to.setLastModified(from.lastModified());
    }

    /** Copies the file; without overwrite, a file already at the target is kept. */
    public static void copyFile(File from, File to, boolean overwrite) throws IOException {
        if (overwrite || !to.exists()) copyFile(from, to);
    }

    public static void copyFile(String from, String to) throws IOException { copyFile(new File(from), new File(to)); }
    public static void copy(File from, File to) throws IOException { copyFile(from, to); }
    public static void copy(String from, String to) throws IOException { copyFile(new File(from), new File(to)); }
}
