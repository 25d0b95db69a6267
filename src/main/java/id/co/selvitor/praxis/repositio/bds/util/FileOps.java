/*
 * Static file helpers used by the collector: listing a directory, moving a file by copy and
 * delete, deriving event headers from a file name, and writing per-source partition lists to disk.
 */
package id.co.selvitor.praxis.repositio.bds.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOps {
	/* General Method file operation */
	private static final Logger logger = LoggerFactory.getLogger(FileOps.class);

	public static File[] getListOfFiles(String dir) throws Exception {
		File f = new File(dir);
		if (f.isDirectory()) {
			return f.listFiles();
		}
		return null;
	}

	/**
	 * Copies in 1024-byte chunks, then deletes the original. Returns false when the delete fails,
	 * leaving both copies; a failed copy throws before anything is deleted.
	 */
	public static boolean moveFile(File file, String newName)
			throws IOException {
		File destination = new File(newName);
		try (InputStream inStream = new FileInputStream(file);
				OutputStream outStream = new FileOutputStream(destination)) {
			byte[] buffer = new byte[1024];
			int length;
			// copy the file content in bytes
			while ((length = inStream.read(buffer)) > 0)
				outStream.write(buffer, 0, length);
		}
		// delete the original file
		if (file.delete())
			return true;
		else
			return false;
	}

	/**
	 * The name must contain a dot, or substring fails on index -1. Names that do not split into
	 * exactly three underscore parts get an empty map, and date or time parts that are too short
	 * throw. For abc_yyyyMMdd_HHmmss.json, hdate is yyyy-MM-dd HH-mm-ss and path is raw/pm/abc/
	 * followed by that hdate.
	 */
	public static Map<String, String> parseHeader(String filename) {
		Map<String, String> header = new HashMap<String, String>();
		String name = filename.substring(0, filename.lastIndexOf("."));
		// expected name: <source>_<yyyyMMdd>_<HHmmss>
		String[] dates = name.split("_");
		if (dates.length == 3) {
			String source = dates[0], year = dates[1].substring(0, 4), month = dates[1]
					.substring(4, 6), day = dates[1].substring(6, 8), hour = dates[2]
					.substring(0, 2), minute = dates[2].substring(2, 4), second = dates[2]
					.substring(4, 6);
			String hdate = year + "-" + month + "-" + day + " " + hour + "-"
					+ minute + "-" + second;
			header.put("source_id", source);
			header.put("hdate", hdate);
			header.put("path", "raw/pm/" + source + "/" + hdate);
		}
		return header;

	}

	/**
	 * Writes one file per source, named sFileName.apinfo in that source's directory, holding its
	 * hdates one per line with no trailing newline. Any IOException returns false, and files
	 * already written stay in place.
	 */
	public static boolean  copyToFiles(Map<String,List<String>> activePart,
			String sFileName){
		try {
			boolean dirOk = true;

			for (String source : activePart.keySet()) {
				FileWriter writer = new FileWriter("/DATA/active_partition/"
						+ source + "/" + sFileName + ".apinfo");
				int lines = activePart.get(source).size(), n = 1;
				for (String hdate : activePart.get(source)) {
					writer.append(hdate);
					if (n < lines)writer.append("\n");
					n++;
				}
				writer.flush();
				writer.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
