/*
 * Reads newline-delimited JSON files into Flume events on the owning source's channel, then emits
 * one event per source listing the partitions it saw. The caller sets the file list, backup
 * directory and batch size before calling run. Each .json file's name is parsed into a header map
 * that goes on every event from that file, and the file is then moved to the backup directory with
 * a .completed suffix. Its source_id and hdate are grouped in activePart, and after all files each
 * group becomes one active_partition event.
 */
package id.co.selvitor.praxis.repositio.bds.collector;

import id.co.selvitor.praxis.repositio.bds.util.FileOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.FlumeException;
import org.apache.flume.PollableSource;
import org.apache.flume.event.EventBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONClient  {
	private static final Logger logger = LoggerFactory
			.getLogger(JSONClient.class);
	private File[] source;
	private String backupDir, newLine;
	private int batchSize;
	private PollableSource ps;
	private StringBuilder sb;
	private Map<String,String> headers ;
	private Map<String,List<String>> activePart;
	/**
	 * Fresh list handed to activePart for the next unseen source_id; it is replaced right after
	 * being stored, so no two sources share one list.
	 */
	private List<String> hdates;
	private boolean foundFile;
	
	/* Init and Set up the Json reading */

	public JSONClient(PollableSource ps) {
		this.ps = ps;
		this.newLine = System.getProperty("line.separator");
		this.activePart = new HashMap<String,List<String>>();
		this.hdates = new ArrayList<String>();
		this.sb = new StringBuilder();
		this.foundFile = false;
	}

	public void run() throws IOException, FlumeException,
			EventDeliveryException {

		BufferedReader reader = null;
		Event event = null;
		String line = null; 
		for (File f : this.source) {
			if (f.getName().endsWith(".json")) {
				reader = new BufferedReader(new FileReader(f));
				int lineCount = 0;
				this.headers = FileOps.parseHeader(f.getName());
				
				// Files of the same source within one run add their hdate to that source's list;
				// activePart is cleared at the end of run, so groups never span runs.
				if(this.activePart.containsKey(this.headers.get("source_id"))){
					this.activePart.get(this.headers.get("source_id")).add(this.headers.get("hdate"));
				}else{
					this.hdates.add(this.headers.get("hdate"));
					this.activePart.put(this.headers.get("source_id"),this.hdates);
					this.hdates = new ArrayList<String>();
				}
				
				while (((line = reader.readLine()) != null)) {
					if(line.startsWith("{") && line.endsWith("}")){
						sb.append(line);
					}
					lineCount++;
					// lineCount counts every line read, JSON or not, so a batch holds at most
					// batchSize objects. With batchSize 3 and lines {a},{b},{c},{d}, the first
					// event body is {a}, newline, {b}, newline, {c}, and {d} goes in the final
					// event.
					if (lineCount == this.batchSize) {
						event = EventBuilder.withBody(sb.toString().getBytes(),
								this.headers);
						ps.getChannelProcessor().processEvent(event);
						logger.info("adding " + lineCount + " lines...");
						lineCount = 0;
						event = null;
						sb = null;
						sb = new StringBuilder();
						continue;
					}
					if(line.startsWith("{") && line.endsWith("}"))sb.append(this.newLine);
				}

				if (lineCount > 0) {
					// The newline appended after the last object is trimmed here.
					event = EventBuilder.withBody(sb.toString().replaceFirst("[\\n\\r]+$","").getBytes(), this.headers);
					ps.getChannelProcessor().processEvent(event);
					logger.info("adding " + lineCount + " lines...");
					event = null;
					sb = null;
					sb = new StringBuilder();
				}

				logger.info("Batch load completed...");
				reader.close();
				// backupDir is joined without a separator, so it needs its own trailing one.
				if (FileOps.moveFile(f, this.backupDir + f.getName()
						+ ".completed")) {
					logger.info("File " + f.getName()
							+ " transfer complete, rename it...");

				} else {
					logger.info("File "
							+ f.getName()
							+ " transfer complete, but failed to move source...");
					logger.info("Can countinue process, please check file access.. ");
				}
				headers.clear();
			}
		}
		/* After all files been sent, generate active_partition info */
		if (!this.activePart.isEmpty()) {
			for (String sourceId : this.activePart.keySet()) {
				int lines = this.activePart.get(sourceId).size(),n=1;
				for (String hdate : this.activePart.get(sourceId)) {
					System.out.println(hdate);
					sb.append(hdate);
					if (n < lines) sb.append(this.newLine);
					n++;
				}
				// At this point headers is the last file's map, emptied at the end of that file,
				// so these events carry only path, which is overwritten for each source.
				this.headers.put("path","active_partition/" + sourceId + "/new");
				event = EventBuilder.withBody(sb.toString().getBytes(),this.headers);
				ps.getChannelProcessor().processEvent(event);
				sb.setLength(0);
				logger.info("Success create active partition information for "
						+ sourceId);
			}
			this.activePart.clear();
		}
	}

	public void setSource(File[] source) {
		this.source = source;
	}

	public File[] getSource() {
		return this.source;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public String getBackupDir() {
		return this.backupDir;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBatchSize() {
		return this.batchSize;
	}

}
