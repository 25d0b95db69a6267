/*
 * Drives PraxisSource from start to finish over a temporary folder. Three JSON-line files named
 * source_yyyyMMdd_HHmmss.json are read in one process call, and the resulting events are grouped
 * by their path header. The test checks how rows are batched per file by batchSize, that a
 * non-JSON line is dropped, and that each source gets one active-partition notice listing its
 * datetimes. It also checks that every file is moved to the backup folder with a .completed
 * suffix. A second process call on the same started source shows that a newly added file is picked
 * up and gets a notice holding only its own datetime.
 */
package id.co.selvitor.praxis.repositio.bds.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.PollableSource;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.lifecycle.LifecycleState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PraxisSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MemoryChannel channel = new MemoryChannel();

	@Test
	public void processSendsBatchesThenOneNoticePerSourceAndMovesTheFiles() throws Exception {
		File in = tmp.newFolder("in"), done = tmp.newFolder("done");
		write(in, "abc_20240131_235959.json", "{\"a\":1}\n{\"a\":2}\nnot json\n{\"a\":4}\n{\"a\":5}\n");
		write(in, "abc_20240201_000000.json", "{\"b\":1}\n");
		write(in, "xyz_20240202_101010.json", "{\"x\":1}\n{\"x\":2}\n");

		Context context = new Context();
		context.put("sourceDir", in.getPath());
		// The backup path is passed with a trailing slash, and the moved files are expected
		// directly inside done.
		context.put("backupDir", done.getPath() + "/");
		// With batchSize 2, abc's first file gives a1+a2, then a4 alone, then a5 alone. The
		// non-JSON third line is dropped but still fills a place in its batch of two.
		context.put("batchSize", "2");
		Configurables.configure(channel, new Context(Collections.singletonMap("keep-alive", "0")));
		channel.start();
		ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
		selector.setChannels(Collections.<Channel> singletonList(channel));
		PraxisSource source = new PraxisSource();
		source.configure(context);
		source.setChannelProcessor(new ChannelProcessor(selector));
		source.start();

		// One poll handles every waiting file; it returns READY and the source stays started.
		assertEquals(PollableSource.Status.READY, source.process());
		assertEquals(LifecycleState.START, source.getLifecycleState());
		Map<String, List<String>> bodies = takeBodiesByPath();
		// Rows in one batch are joined with a newline into a single event body.
		assertEquals(Arrays.asList("{\"a\":1}\n{\"a\":2}", "{\"a\":4}", "{\"a\":5}"),
				bodies.get("raw/pm/abc/2024-01-31 23-59-59"));
		assertEquals(Arrays.asList("{\"b\":1}"), bodies.get("raw/pm/abc/2024-02-01 00-00-00"));
		assertEquals(Arrays.asList("{\"x\":1}\n{\"x\":2}"), bodies.get("raw/pm/xyz/2024-02-02 10-10-10"));
		// abc's two datetimes arrive in one notice body, one datetime per line, in no fixed order,
		// so they are sorted before comparing. This notice path has no pm segment.
		List<String> abcDates = Arrays.asList(bodies.get("active_partition/abc/new").get(0).split("\n"));
		Collections.sort(abcDates);
		assertEquals(Arrays.asList("2024-01-31 23-59-59", "2024-02-01 00-00-00"), abcDates);
		assertEquals(Arrays.asList("2024-02-02 10-10-10"), bodies.get("active_partition/xyz/new"));
		// Five distinct paths are expected: three raw partitions and two notices.
		assertEquals(5, bodies.size());
		// Every input file is gone from the source folder after the poll.
		assertEquals(0, in.list().length);
		String[] moved = done.list();
		Arrays.sort(moved);
		assertEquals(Arrays.asList("abc_20240131_235959.json.completed", "abc_20240201_000000.json.completed",
				"xyz_20240202_101010.json.completed"), Arrays.asList(moved));

		write(in, "xyz_20240203_000000.json", "{\"x\":3}\n");
		source.process();
		bodies = takeBodiesByPath();
		assertEquals(Arrays.asList("{\"x\":3}"), bodies.get("raw/pm/xyz/2024-02-03 00-00-00"));
		// The new notice lists only the new datetime, so datetimes from the first poll are not
		// announced again.
		assertEquals(Arrays.asList("2024-02-03 00-00-00"), bodies.get("active_partition/xyz/new"));
		assertTrue(new File(done, "xyz_20240203_000000.json.completed").exists());
	}

	private static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Drains the channel in one transaction, collecting body strings per path header in the order
	 * they were taken.
	 */
	private Map<String, List<String>> takeBodiesByPath() {
		Map<String, List<String>> bodies = new HashMap<String, List<String>>();
		Transaction tx = channel.getTransaction();
		tx.begin();
		for (Event e = channel.take(); e != null; e = channel.take()) {
			String path = e.getHeaders().get("path");
			if (!bodies.containsKey(path))
				bodies.put(path, new ArrayList<String>());
			bodies.get(path).add(new String(e.getBody(), StandardCharsets.UTF_8));
		}
		tx.commit();
		tx.close();
		return bodies;
	}
}
