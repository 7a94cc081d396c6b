package com.e1c.core.io;

import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.exception.FsException;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * File system tools over java.nio. Paths are strings; failures are thrown as the unchecked
 * FsException and its subclasses FileNotFoundException and FolderNotFoundException.
 */
@Stateless
public final class Fs {

	/**
	 * Flag for replaceFile: keep a copy of the replaced file under a backup name.
	 */
	public static final boolean MAKE_BACKUP = true;

	protected static final DateTimeFormatter backupStamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	/**
	 * The name and path that a file or folder got when it was moved aside by backupFile or
	 * backupFolder.
	 */
	public static class BackupName {
		public final String fullPath;

		public BackupName(String fullPath) {
			this.fullPath = fullPath;
		}
	}

	private Fs() {
	}

	// ---------------- checks

	public static boolean exists(String path) {
		return Files.exists(Paths.get(path));
	}

	public static boolean exists(String folder, String name) {
		return exists(Fn.buildPath(folder, name));
	}

	public static boolean fileExists(String path) {
		return Files.isRegularFile(Paths.get(path));
	}

	public static boolean folderExists(String path) {
		return Files.isDirectory(Paths.get(path));
	}

	/**
	 * The absolute, normalized form of the path.
	 */
	public static String getFullPath(String path) {
		return Paths.get(path).toAbsolutePath().normalize().toString();
	}

	/**
	 * Resolves a file path whose name may hold the wildcards '*' and '?' to the full path of the
	 * one file it names. A null path gives null.
	 *
	 * @throws FileNotFoundException if no file matches
	 * @throws FsException if more than one file matches
	 */
	@ReturnNull
	public static String findSingleFile(String pathPattern) {
		if (pathPattern == null) {
			return null;
		}
		String name = Fn.getFileName(pathPattern);
		if (!Fn.isSearchPattern(name)) {
			if (!fileExists(pathPattern)) {
				throw FileNotFoundException.notFound(pathPattern);
			}
			return getFullPath(pathPattern);
		}
		String folder = Fn.getParentFolder(pathPattern);
		Path dir = Paths.get(folder == null ? "." : folder);
		PathMatcher matcher = globMatcher(name);
		List<Path> found = new ArrayList<>();
		if (Files.isDirectory(dir)) {
			try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
				for (Path child : children) {
					if (Files.isRegularFile(child) && matcher.matches(child.getFileName())) {
						found.add(child);
					}
				}
			} catch (IOException e) {
				throw error("Can not list folder", dir.toString(), e);
			}
		}
		if (found.isEmpty()) {
			throw FileNotFoundException.notFound(pathPattern);
		}
		if (found.size() > 1) {
			throw new FsException("More than one file matches '" + pathPattern + "': " + found);
		}
		return found.get(0).toAbsolutePath().normalize().toString();
	}

	// ---------------- creation

	/**
	 * Creates the folder with all missing parent folders; an existing folder is fine.
	 */
	public static void createPath(String folderPath) {
		try {
			Files.createDirectories(Paths.get(folderPath));
		} catch (IOException e) {
			throw error("Can not create folder", folderPath, e);
		}
	}

	public static void createFolderIfNotExists(String folderPath) {
		createPath(folderPath);
	}

	/**
	 * Creates a folder that must not exist yet; missing parent folders are created.
	 *
	 * @throws FsException if the folder already exists or can not be created
	 */
	public static void createNewFolder(String folderPath) {
		Path path = Paths.get(folderPath);
		try {
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.createDirectory(path);
		} catch (FileAlreadyExistsException e) {
			throw new FsException("Folder already exists: " + folderPath, e);
		} catch (IOException e) {
			throw error("Can not create folder", folderPath, e);
		}
	}

	/**
	 * Creates an empty file that must not exist yet.
	 *
	 * @throws FsException if the file already exists or can not be created
	 */
	public static void createNewFile(String filePath) {
		try {
			Files.createFile(Paths.get(filePath));
		} catch (FileAlreadyExistsException e) {
			throw new FsException("File already exists: " + filePath, e);
		} catch (NoSuchFileException e) {
			throw new FolderNotFoundException("Folder not found: " + Fn.getParentFolder(filePath), e);
		} catch (IOException e) {
			throw error("Can not create file", filePath, e);
		}
	}

	/**
	 * Creates a new empty file with a unique name in the folder and returns its path.
	 */
	public static String createTempFile(String prefix, String suffix, String folder) {
		try {
			return Files.createTempFile(Paths.get(folder), prefix, suffix).toString();
		} catch (NoSuchFileException e) {
			throw new FolderNotFoundException("Folder not found: " + folder, e);
		} catch (IOException e) {
			throw error("Can not create a temporary file in", folder, e);
		}
	}

	// ---------------- removal

	/**
	 * @throws FileNotFoundException if there is no such file
	 */
	public static void deleteFile(String filePath) {
		if (!deleteFileIfExists(filePath)) {
			throw FileNotFoundException.notFound(filePath);
		}
	}

	/**
	 * Returns true when the file existed and was deleted.
	 */
	public static boolean deleteFileIfExists(String filePath) {
		Path path = Paths.get(filePath);
		if (Files.isDirectory(path)) {
			throw new FsException("Not a file: " + filePath);
		}
		try {
			return Files.deleteIfExists(path);
		} catch (IOException e) {
			throw error("Can not delete file", filePath, e);
		}
	}

	/**
	 * Deletes the folder with everything in it. A folder that does not exist is left as is.
	 */
	public static void deleteFolder(String folderPath) {
		Path path = Paths.get(folderPath);
		if (!Files.exists(path)) {
			return;
		}
		if (!Files.isDirectory(path)) {
			throw new FsException("Not a folder: " + folderPath);
		}
		try {
			deleteTree(path);
		} catch (IOException e) {
			throw error("Can not delete folder", folderPath, e);
		}
	}

	/**
	 * Deletes everything in the folder but the folder itself and returns the number of files and
	 * folders deleted. Every entry is tried; the first failure is thrown at the end.
	 *
	 * @throws FolderNotFoundException if there is no such folder
	 */
	public static int clearFolder(String folderPath) {
		Path dir = checkFolder(folderPath);
		int[] count = { 0 };
		IOException[] firstError = { null };
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					if (firstError[0] == null && !(exc instanceof NoSuchFileException)) {
						firstError[0] = exc;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path folder, IOException exc) {
					if (exc != null && firstError[0] == null) {
						firstError[0] = exc;
					}
					if (!folder.equals(dir)) {
						delete(folder);
					}
					return FileVisitResult.CONTINUE;
				}

				void delete(Path path) {
					try {
						if (Files.deleteIfExists(path)) {
							count[0]++;
						}
					} catch (IOException e) {
						if (firstError[0] == null) {
							firstError[0] = e;
						}
					}
				}
			});
		} catch (IOException e) {
			throw error("Can not clear folder", folderPath, e);
		}
		if (firstError[0] != null) {
			throw error("Can not clear folder", folderPath, firstError[0]);
		}
		return count[0];
	}

	// ---------------- moving and replacing

	/**
	 * Moves (renames) a folder; missing parent folders of the target are created.
	 *
	 * @throws FolderNotFoundException if there is no source folder
	 * @throws FsException if the target already exists or the move fails
	 */
	public static void moveFolder(String fromFolder, String toFolder) {
		Path from = checkFolder(fromFolder);
		Path to = Paths.get(toFolder);
		if (Files.exists(to)) {
			throw new FsException("Can not move folder '" + fromFolder + "', the target already exists: " + toFolder);
		}
		try {
			Path parent = to.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			move(from, to, false);
		} catch (IOException e) {
			throw new FsException("Can not move folder '" + fromFolder + "' to '" + toFolder + "'. " + e, e);
		}
	}

	/**
	 * Renames the folder in place to a free backup name ("name.bak_" plus a time stamp).
	 *
	 * @throws FolderNotFoundException if there is no such folder
	 */
	public static BackupName backupFolder(String folderPath) {
		Path path = checkFolder(folderPath);
		Path backup = makeBackupPath(path.toAbsolutePath());
		try {
			move(path, backup, false);
		} catch (IOException e) {
			throw new FsException("Can not rename folder '" + folderPath + "' to '" + backup + "'. " + e, e);
		}
		return new BackupName(backup.toString());
	}

	/**
	 * Renames the file in the folder to a free backup name ("name.bak_" plus a time stamp).
	 *
	 * @throws FileNotFoundException if there is no such file
	 */
	public static BackupName backupFile(String folder, String fileName) {
		Path path = Paths.get(folder, fileName);
		if (!Files.isRegularFile(path)) {
			throw FileNotFoundException.notFound(path.toString());
		}
		Path backup = makeBackupPath(path.toAbsolutePath());
		try {
			move(path, backup, false);
		} catch (IOException e) {
			throw new FsException("Can not rename file '" + path + "' to '" + backup + "'. " + e, e);
		}
		return new BackupName(backup.toString());
	}

	/**
	 * Puts the new file of the folder in place of the file with the given name, replacing it in one
	 * step where the file system allows. With makeBackup, a copy of the replaced file is kept
	 * under a backup name, which is returned; otherwise, or when there was no file to replace, null
	 * is returned.
	 *
	 * @throws FileNotFoundException if there is no new file
	 */
	@ReturnNull
	public static BackupName replaceFile(String folder, String fileName, String newFileName, boolean makeBackup) {
		Path target = Paths.get(folder, fileName);
		Path source = Paths.get(folder, newFileName);
		if (!Files.isRegularFile(source)) {
			throw FileNotFoundException.notFound(source.toString());
		}
		BackupName backupName = null;
		try {
			if (makeBackup && Files.isRegularFile(target)) {
				Path backup = makeBackupPath(target.toAbsolutePath());
				Files.copy(target, backup, StandardCopyOption.COPY_ATTRIBUTES);
				backupName = new BackupName(backup.toString());
			}
			move(source, target, true);
		} catch (IOException e) {
			throw new FsException("Can not replace file '" + target + "' by '" + source + "'. " + e, e);
		}
		return backupName;
	}

	// ---------------- listing

	/**
	 * Lists the full paths of the folder's entries accepted by the filter, sorted by name.
	 *
	 * @throws FolderNotFoundException if there is no such folder
	 */
	public static Enumeration<String> listChildren(String folderPath, FnFilter filter) {
		Path dir = checkFolder(folderPath);
		List<String> names = listNames(dir, false);
		List<String> result = new ArrayList<>(names.size());
		for (String name : names) {
			if (filter.accept(folderPath, name)) {
				result.add(Fn.buildPath(folderPath, name));
			}
		}
		return Collections.enumeration(result);
	}

	/**
	 * Lists the full paths of the folder's subfolders, sorted by name.
	 *
	 * @throws FolderNotFoundException if there is no such folder
	 */
	public static Enumeration<String> listFolders(String folderPath) {
		Path dir = checkFolder(folderPath);
		List<String> result = new ArrayList<>();
		for (String name : listNames(dir, true)) {
			result.add(Fn.buildPath(folderPath, name));
		}
		return Collections.enumeration(result);
	}

	/**
	 * Finds the folders below rootFolder whose path matches the pattern, one pattern item per
	 * folder level. An item with '*' or '?' matches any folder name it fits; any other item names
	 * the folder itself. For example {"data", "*"} finds every folder in root/data.
	 *
	 * @throws FolderNotFoundException if there is no root folder
	 */
	public static Enumeration<PathByPattern> findFolderPaths(String rootFolder, String[] pattern) {
		Path root = checkFolder(rootFolder);
		List<PathByPattern> found = new ArrayList<>();
		findFolderPaths(root, pattern, 0, new String[pattern.length], found);
		return Collections.enumeration(found);
	}

	// ---------------- sizes

	/**
	 * The total size in bytes of the files in the folder and its subfolders; 0 for a missing
	 * folder. Files that vanish during the count are skipped.
	 */
	public static long calcFolderSize(String folderPath) {
		Path dir = Paths.get(folderPath);
		if (!Files.isDirectory(dir)) {
			return 0;
		}
		long[] size = { 0 };
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					if (attrs.isRegularFile()) {
						size[0] += attrs.size();
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			throw error("Can not calculate size of folder", folderPath, e);
		}
		return size[0];
	}

	/**
	 * Bytes available to this program on the disk of the path. A path that does not exist yet
	 * is measured at its nearest existing parent.
	 */
	public static long getFreeSpace(String path) {
		try {
			return fileStore(path).getUsableSpace();
		} catch (IOException e) {
			throw error("Can not get free space of", path, e);
		}
	}

	/**
	 * The size in bytes of the disk of the path.
	 */
	public static long getTotalSpace(String path) {
		try {
			return fileStore(path).getTotalSpace();
		} catch (IOException e) {
			throw error("Can not get total space of", path, e);
		}
	}

	// ---------------- inner tools

	protected static FsException error(String action, String path, IOException e) {
		if (e instanceof NoSuchFileException) {
			return new FileNotFoundException(action + " '" + path + "'. Not found: " + e.getMessage(), e);
		}
		return new FsException(action + " '" + path + "'. " + e, e);
	}

	protected static Path checkFolder(String folderPath) {
		Path dir = Paths.get(folderPath);
		if (!Files.isDirectory(dir)) {
			throw FolderNotFoundException.notFound(folderPath);
		}
		return dir;
	}

	protected static PathMatcher globMatcher(String pattern) {
		return FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	}

	protected static List<String> listNames(Path dir, boolean onlyFolders) {
		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
			for (Path child : children) {
				if (!onlyFolders || Files.isDirectory(child)) {
					names.add(child.getFileName().toString());
				}
			}
		} catch (NoSuchFileException e) {
			throw new FolderNotFoundException("Folder not found: " + dir, e);
		} catch (IOException e) {
			throw error("Can not list folder", dir.toString(), e);
		}
		Collections.sort(names);
		return names;
	}

	protected static void findFolderPaths(Path folder, String[] pattern, int level, String[] names,
			List<PathByPattern> found) {
		if (level == pattern.length) {
			found.add(new PathByPattern(names.clone()));
			return;
		}
		String item = pattern[level];
		if (item == null || item.isEmpty()) {
			names[level] = "";
			findFolderPaths(folder, pattern, level + 1, names, found);
		} else if (Fn.isSearchPattern(item)) {
			PathMatcher matcher = globMatcher(item);
			for (String name : listNames(folder, true)) {
				if (matcher.matches(Paths.get(name))) {
					names[level] = name;
					findFolderPaths(folder.resolve(name), pattern, level + 1, names, found);
				}
			}
		} else {
			Path next = folder.resolve(item);
			if (Files.isDirectory(next)) {
				names[level] = item;
				findFolderPaths(next, pattern, level + 1, names, found);
			}
		}
	}

	protected static void deleteTree(Path dir) throws IOException {
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
				if (exc instanceof NoSuchFileException) {
					return FileVisitResult.CONTINUE;
				}
				throw exc;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path folder, IOException exc) throws IOException {
				if (exc != null) {
					throw exc;
				}
				Files.deleteIfExists(folder);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * A free name beside the path: "name.bak_" plus the current time, with "_2", "_3"... added on a
	 * clash.
	 */
	protected static Path makeBackupPath(Path path) {
		String base = path.getFileName().toString() + ".bak_" + LocalDateTime.now().format(backupStamp);
		Path backup = path.resolveSibling(base);
		for (int i = 2; Files.exists(backup); i++) {
			backup = path.resolveSibling(base + "_" + i);
		}
		return backup;
	}

	protected static void move(Path from, Path to, boolean replace) throws IOException {
		try {
			if (replace) {
				Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
			}
		} catch (AtomicMoveNotSupportedException e) {
			if (replace) {
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(from, to);
			}
		}
	}

	protected static FileStore fileStore(String path) throws IOException {
		Path p = Paths.get(path).toAbsolutePath();
		while (p != null && !Files.exists(p)) {
			p = p.getParent();
		}
		if (p == null) {
			throw new NoSuchFileException(path);
		}
		return Files.getFileStore(p);
	}
}
