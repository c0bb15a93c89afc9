/*
 * Helpers that take the extension of a file name and copy a file over an existing target, creating
 * the target's folders first.
 */
package com.brirolor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * 复制文件选项
	 */
	public enum CopyFileOption {
	}

	/**
	 * 获取文件扩展名, 含点, 如".png"; 无扩展名返回""
	 */
	public static String getFileExtName(String name) {
		int idx = name.lastIndexOf('.');
		return idx == -1 ? "" : name.substring(idx);
	}

	/**
	 * 复制文件, 自动创建目标目录
	 */
	public static void copyFile(File src, File dest, CopyFileOption[] opts) throws IOException {
		// Resolving to an absolute path first gives even a bare relative name a parent folder.
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
