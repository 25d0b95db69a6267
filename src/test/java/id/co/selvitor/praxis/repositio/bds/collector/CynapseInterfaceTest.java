/*
 * Tests CynapseInterface against a real Flume AvroSource on a free loopback port, whose events
 * land in a MemoryChannel that each test drains in one transaction. The source and channel are
 * started fresh before each test and stopped after it, source first. One test checks that the
 * partition notice goes out only after setPartitionInfo, only once per datetime, and that the
 * datetime is added to the caller's list. The other checks that data rows are held until close,
 * and that repeated rows and rows whose MD5 is already known are dropped.
 */
package id.co.selvitor.praxis.repositio.bds.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AvroSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CynapseInterfaceTest {

	private MemoryChannel channel = new MemoryChannel();
	private AvroSource avro = new AvroSource();
	private int port;

	@Before
	public void startAvroSource() throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket is closed at once so the
		// AvroSource can bind that same port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// A keep-alive of 0 lets take return null at once on an empty channel instead of waiting,
		// so the drain loop ends promptly.
		Configurables.configure(channel, new Context(Collections.singletonMap("keep-alive", "0")));
		channel.start();
		ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
		selector.setChannels(Collections.<Channel> singletonList(channel));
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("bind", "127.0.0.1");
		settings.put("port", String.valueOf(port));
		Configurables.configure(avro, new Context(settings));
		avro.setChannelProcessor(new ChannelProcessor(selector));
		avro.start();
	}

	@After
	public void stopAvroSource() {
		avro.stop();
		channel.stop();
	}

	@Test
	public void partitionNoticeIsSentOncePerDatetime() {
		List<String> acquired = new ArrayList<String>();
		CynapseInterface cynapse = new CynapseInterface(acquired);
		cynapse.init("127.0.0.1", port);
		// No partition has been set yet, so there is nothing to announce and false is expected.
		assertFalse(cynapse.createActivePartInfo());
		cynapse.setPartitionInfo("abc", "2024-01-31 23-59-59");
		assertTrue(cynapse.createActivePartInfo());
		// A second call for the same datetime must return false, so only one notice event reaches
		// the channel.
		assertFalse(cynapse.createActivePartInfo());
		cynapse.close();
		assertEquals(Arrays.asList("2024-01-31 23-59-59"), acquired);
		List<Event> events = takeAll();
		assertEquals(1, events.size());
		assertEquals("PARTITIONS", events.get(0).getHeaders().get("type"));
		// The notice path has the form active_partition/pm/<source>/new, and the body is the bare
		// datetime.
		assertEquals("active_partition/pm/abc/new", events.get(0).getHeaders().get("path"));
		assertEquals("2024-01-31 23-59-59", new String(events.get(0).getBody(), StandardCharsets.UTF_8));
	}

	@Test
	public void rowsAreSentOnceEachOnClose() {
		byte[] known = "{\"r\":0}".getBytes(StandardCharsets.UTF_8);
		// The second list seeds the known digests with the MD5 hex of {"r":0}, so that row counts
		// as already sent.
		CynapseInterface cynapse = new CynapseInterface(new ArrayList<String>(),
				new ArrayList<String>(Arrays.asList(DigestUtils.md5Hex(known))));
		cynapse.init("127.0.0.1", port);
		// Four rows go in: r0 is known and r1 appears twice, so exactly r1 and r2 are expected
		// out, in that order.
		for (String row : Arrays.asList("{\"r\":0}", "{\"r\":1}", "{\"r\":1}", "{\"r\":2}")) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("path", "raw/pm/abc/2024-01-31 23-59-59");
			assertTrue(cynapse.sendData(row.getBytes(StandardCharsets.UTF_8), headers));
		}
		// sendData returns true even for rows it later drops, and nothing reaches the channel
		// before close.
		assertTrue(takeAll().isEmpty());
		cynapse.close();
		List<Event> events = takeAll();
		assertEquals(2, events.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("{\"r\":" + (i + 1) + "}", new String(events.get(i).getBody(), StandardCharsets.UTF_8));
			assertEquals("DATA", events.get(i).getHeaders().get("type"));
			assertEquals("raw/pm/abc/2024-01-31 23-59-59", events.get(i).getHeaders().get("path"));
		}
	}

	/**
	 * Takes every queued event inside one transaction and commits, so the drained events leave the
	 * channel.
	 */
	private List<Event> takeAll() {
		List<Event> events = new ArrayList<Event>();
		Transaction tx = channel.getTransaction();
		tx.begin();
		for (Event e = channel.take(); e != null; e = channel.take())
			events.add(e);
		tx.commit();
		tx.close();
		return events;
	}
}
