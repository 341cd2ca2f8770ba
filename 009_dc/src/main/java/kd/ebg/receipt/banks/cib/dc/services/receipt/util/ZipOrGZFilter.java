/*
 * Accepts a file when its name contains both the given fileName and fileId, in any position; the
 * extension is not checked.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.util;

import java.io.File;
import java.io.FileFilter;

/** 过滤文件名 */
public class ZipOrGZFilter implements FileFilter {

	private String fileName;

	private String fileId;

	public ZipOrGZFilter(String fileName, String fileId) {
		this.fileName = fileName;
		this.fileId = fileId;
	}

	@Override
	public boolean accept(File file) {
		return file.getName().contains(fileName) && file.getName().contains(fileId);
	}

}
