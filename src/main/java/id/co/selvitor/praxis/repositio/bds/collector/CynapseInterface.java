/*
 * Forwards row bytes to a Flume Avro endpoint through an RPC client, dropping any row whose MD5
 * digest has already been seen, and separately announces partitions. init must run before sendData
 * or createActivePartInfo, because it builds the client, the header map and the event buffer.
 * setPartitionInfo supplies the source and datetime that createActivePartInfo reads, and close
 * flushes whatever sendData still holds.
 */
package id.co.selvitor.praxis.repositio.bds.collector;

import com.codesnippets4all.json.parsers.JSONParser;
import com.codesnippets4all.json.parsers.JsonParserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CynapseInterface {
	/* Sends data and active partition info through a Flume RPC client */
	private Map<String, String> heads;

	private RpcClient client;
	/**
	 * Shared with the caller by reference: createActivePartInfo appends each datetime it
	 * announces, so a datetime already in this list is never announced again.
	 */
	private List<String> acquiredDatetimes;
	private Map<String, Object> row;
	private String source, dateTime;
	private Event event;
	private List<Event> events;
	private int counter;
	private String hostName, hash;
	/**
	 * Hex MD5 digests of every row accepted by sendData; a row whose digest is already here is
	 * logged and dropped. The two-argument constructor lets the caller supply this list, otherwise
	 * init creates an empty one.
	 */
	private List<String> hashData;
	private int port;
	private JSONParser parser;
	private JsonParserFactory factoryGenerator;
	private static final Logger logger = LoggerFactory
			.getLogger(CynapseInterface.class);

	public CynapseInterface(List<String> acquiredDatetimes) {
		this.acquiredDatetimes = acquiredDatetimes;
		this.parser = JsonParserFactory.getInstance().newJsonParser();
	}

	public CynapseInterface(List<String> acquiredDatetimes,List<String> hashData) {
		this.acquiredDatetimes = acquiredDatetimes;
		this.parser = JsonParserFactory.getInstance().newJsonParser();
		this.hashData = hashData;
	}

	/**
	 * Resets the batch counter and the pending events, but keeps an existing digest list.
	 */
	public void init(String hostname, int port) {
		// Create the RPC client using the host and port of the AVRO source
		this.hostName = hostname;
		this.port = port;
		this.client = RpcClientFactory.getDefaultInstance(hostname, port);
		this.heads = new HashMap<String, String>();
		this.events = new ArrayList<Event>();
		if (this.hashData == null) {
			this.hashData = new ArrayList<String>();
		}
		this.counter = 0;
	}

	public boolean sendData(byte[] data, Map<String, String> headers) {
		String index = null;
		this.hash = DigestUtils.md5Hex(data);

		if (!hashData.contains(this.hash)){
			headers.put("type", "DATA");
			this.event = EventBuilder.withBody(data, headers);
			this.events.add(this.event);
			this.hashData.add(this.hash);
			// Only rows that pass the digest check advance the counter. With 25000 new rows, two
			// batches of 10000 go out here and the last 5000 wait for close().
			try {

				// send the collected events every 10000 rows
				if (++counter % 10000 == 0) {

					this.client.appendBatch(this.events);
					this.events = new ArrayList<Event>();
				}
			} catch (EventDeliveryException e) {
				// On a failed batch the client is closed and rebuilt for the same host and port,
				// and the caller gets false.
				this.client.close();
				this.logger
						.error("Failed to send data... " + e.getMessage());
				this.client = RpcClientFactory.getDefaultInstance(
						this.hostName, this.port);
				this.logger.error("Clean an recreate client...");
				return false;
			}
			return true;
		}else{
			// A duplicate still returns true; only the first 300 characters of the row are logged.
			String text = new String(data);
			this.logger.error("An identical row had been sended " + this.hash + " data " + text.substring(0, Math.min(300, text.length())));
		}
		return true;
	}

	/**
	 * Sends one PARTITIONS event whose body is the datetime set by setPartitionInfo, at path
	 * active_partition/pm/<source>/new. It returns false when no datetime is set, when the
	 * datetime was already announced, or when delivery fails.
	 */
	public boolean createActivePartInfo() {
		if (this.dateTime != null
				&& !this.acquiredDatetimes.contains(this.dateTime)) {
			/* Create the active_partition info */
			this.heads.put("type", "PARTITIONS");
			this.heads.put("path", "active_partition/pm/" + this.source + "/new");
			this.event = EventBuilder.withBody(this.dateTime.getBytes(), this.heads);
			try {
				this.client.append(this.event);
			} catch (EventDeliveryException e) {
				this.client.close();
				this.logger.error("Failed create active part info for "
						+ this.dateTime);
				this.client = RpcClientFactory.getDefaultInstance(
						this.hostName, this.port);
				this.logger.error("Clean an recreate client...");
				return false;
			}
			this.logger.info("Success create active partition information..."
					+ this.source);
			this.acquiredDatetimes.add(this.dateTime);
			return true;
		}
		return false;
	}

	public void setPartitionInfo(String source, String dateTime) {
		this.source = source;
		this.dateTime = dateTime;
	}

	public void close() {
		try {
			this.client.appendBatch(this.events);
		} catch (EventDeliveryException e) {
			this.logger.error("Failed to send last data..." + e.getMessage());
		}
		this.client.close();
	}

}
