/*
 * Unit tests for the FileOps helpers. They cover parsing a source_yyyyMMdd_HHmmss name into
 * headers, listing a folder, moving a file, and writing active-partition datetimes into a file
 * under the absolute folder /DATA/active_partition/<source>. The last test works outside the JUnit
 * temporary folder: it creates its own folders under /DATA and removes them afterwards.
 */
package id.co.selvitor.praxis.repositio.bds.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOpsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parseHeaderReadsSourceAndDatetimeFromTheName() {
		Map<String, String> header = FileOps.parseHeader("abc_20240131_235959.json");
		assertEquals("abc", header.get("source_id"));
		// The datetime is rebuilt from 20240131_235959 as 2024-01-31 23-59-59, using dashes in the
		// time part as well.
		assertEquals("2024-01-31 23-59-59", header.get("hdate"));
		assertEquals("raw/pm/abc/2024-01-31 23-59-59", header.get("path"));
		// A name without the time part yields an empty map rather than null.
		assertTrue(FileOps.parseHeader("abc_20240131.json").isEmpty());
	}

	@Test
	public void getListOfFilesListsAFolderAndGivesNullForAnythingElse() throws Exception {
		File a = tmp.newFile("a.json"), b = tmp.newFile("b.json");
		File[] listed = FileOps.getListOfFiles(tmp.getRoot().getPath());
		Arrays.sort(listed);
		assertArrayEquals(new File[] { a, b }, listed);
		// Passing a file instead of a folder yields null.
		assertNull(FileOps.getListOfFiles(a.getPath()));
	}

	@Test
	public void moveFileLeavesTheContentAtTheNewNameOnly() throws Exception {
		File from = tmp.newFile("abc_20240131_235959.json");
		Files.write(from.toPath(), "{\"a\":1}\n{\"a\":2}".getBytes(StandardCharsets.UTF_8));
		File to = new File(tmp.getRoot(), "done.completed");
		assertTrue(FileOps.moveFile(from, to.getPath()));
		assertFalse(from.exists());
		assertEquals("{\"a\":1}\n{\"a\":2}", new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void copyToFilesWritesOneHdateALineIntoTheSourceFolder() throws Exception {
		// The nanoTime suffix gives a source folder name that should not exist yet.
		String source = "fileopstest" + System.nanoTime();
		File dir = new File("/DATA/active_partition/" + source), made = dir;
		// Climbs to the topmost folder that does not exist yet, so that cleanup deletes only
		// folders this test creates.
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		Map<String, List<String>> activePart = new HashMap<String, List<String>>();
		activePart.put(source, Arrays.asList("2024-01-31 23-59-59", "2024-02-01 00-00-00"));
		// copyToFiles returns false while the source folder is missing.
		assertFalse(FileOps.copyToFiles(activePart, "rows"));
		assertTrue(dir.mkdirs());
		try {
			assertTrue(FileOps.copyToFiles(activePart, "rows"));
			// The output is named <name>.apinfo, and its datetimes are joined by newlines with no
			// trailing newline.
			File apinfo = new File(dir, "rows.apinfo");
			assertEquals("2024-01-31 23-59-59\n2024-02-01 00-00-00",
					new String(Files.readAllBytes(apinfo.toPath()), StandardCharsets.UTF_8));
			apinfo.delete();
		} finally {
			// Deletes from the source folder upward to made, deepest first, since a folder can
			// only be deleted once it is empty.
			for (File f = dir; !f.equals(made.getParentFile()); f = f.getParentFile())
				f.delete();
		}
	}
}
