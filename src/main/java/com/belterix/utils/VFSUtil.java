/*
 * Maps relative paths onto a root directory and writes files there through a temporary file. The
 * root is a shared static, so setVFSRootPath affects every later call.
 */
package com.belterix.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * 本地资源文件系统（VFS），所有路径都相对于根目录
 */
public class VFSUtil {

	private static String VFS_ROOT_PATH = "vfs";

	public static void setVFSRootPath(String rootPath) {
		VFS_ROOT_PATH = rootPath;
	}

	/**
	 * 文件在VFS根目录下的路径
	 */
	public static String getVFSPath(String relativePath) {
		// With the default root "vfs", "blackboard/x" gives vfs/blackboard/x, relative to the
		// working directory.
		return new File(VFS_ROOT_PATH, relativePath).getPath();
	}

	/**
	 * 先写入"<文件名>.tmp"，写完再改名，所以没有".tmp"的文件都是完整的；流总会被关闭
	 */
	public static void saveFile(InputStream is, String relativePath) throws IOException {
		File file = new File(getVFSPath(relativePath));
		File tmpFile = new File(file.getPath() + ".tmp");
		// Creates missing parent folders. If the copy fails, the exception propagates and only the
		// .tmp file may remain, so the target path is left as it was.
		FileUtils.copyInputStreamToFile(is, tmpFile);
		// REPLACE_EXISTING lets a new save overwrite an earlier file at the same path.
		Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 删除文件及其未写完的".tmp"
	 */
	public static void removeFile(String relativePath) {
		FileUtils.deleteQuietly(new File(getVFSPath(relativePath)));
		// deleteQuietly ignores missing files and errors, which suits clean-up after a failed
		// save.
		FileUtils.deleteQuietly(new File(getVFSPath(relativePath) + ".tmp"));
	}

	public static boolean isFileExist(String relativePath) {
		// False for a directory or a lone .tmp file; true only for a regular file.
		return new File(getVFSPath(relativePath)).isFile();
	}

}
