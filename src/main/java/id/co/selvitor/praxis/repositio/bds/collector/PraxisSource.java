/*
 * A Flume pollable source that, on each poll, lists the configured source directory and hands the
 * files to the JSONClient created in start. That client pushes the file contents into this
 * source's channel. Configuration supplies sourceDir, backupDir and batchSize from the agent
 * context.
 */
package id.co.selvitor.praxis.repositio.bds.collector;

import id.co.selvitor.praxis.repositio.bds.util.FileOps;

import java.io.File;
import java.io.IOException;

import org.apache.flume.Context;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.FlumeException;
import org.apache.flume.PollableSource;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.conf.Configurable;
import org.apache.flume.source.AbstractSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PraxisSource extends AbstractSource implements PollableSource,
		Configurable {

	private static final Logger logger = LoggerFactory
			.getLogger(PraxisSource.class);

	private String sourceDir, backupDir;
	private int batchSize;
	private File[] files;
	private JSONClient rpc;

	public void configure(Context context) {
		this.sourceDir = context.getString("sourceDir");
		this.backupDir = context.getString("backupDir");
		this.batchSize = context.getInteger("batchSize");
	}

	@Override
	public void start() {
		logger.info("Starting PraxisSource..........");
		// Init the client for transfer json
		this.rpc = new JSONClient(this);
		super.start();
	}

	@Override
	public void stop() {
		logger.info("Shutting down PraxisSource..........");
		super.stop();
	}

	public ChannelProcessor channel() {
		return this.getChannelProcessor();
	}

	/**
	 * Returns READY after run completes, even when the directory was empty. Returns BACKOFF when
	 * the path is not a directory or when run throws a Flume, I/O or delivery exception.
	 */
	public PollableSource.Status process() throws EventDeliveryException {
		Status status = null;
		try {
		this.files = FileOps.getListOfFiles(this.sourceDir);
		}catch (Exception e1){
			logger.info("Empty Dir, Still waiting....");
		}
		// A null list means the directory is not a directory, and the poll backs off.
		if (this.files != null) {
			try {
				/* Set up the client */
				rpc.setSource(this.files);
				rpc.setBackupDir(this.backupDir);
				rpc.setBatchSize(this.batchSize);

				/* Transfer the json files to the channel */
				rpc.run();
				status = PollableSource.Status.READY;
			} catch (FlumeException e) {
				status = PollableSource.Status.BACKOFF;
				e.printStackTrace();
			} catch (IOException e) {
				status = PollableSource.Status.BACKOFF;
				e.printStackTrace();
			} catch (EventDeliveryException e) {
				status = PollableSource.Status.BACKOFF;
				e.printStackTrace();
			}
		} else
			return PollableSource.Status.BACKOFF;
		return status;
	}
}
