import id.co.selvitor.praxis.repositio.bds.collector.CynapseInterface;
import id.co.selvitor.praxis.repositio.bds.util.FileOps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the rows of a file, one a line, and the partition notice for a source and datetime to an
 * agent's Avro source. Arguments: host port source datetime(yyyy-MM-dd HH-mm-ss) rows-file
 */
public class SendRows {

	/**
	 * Sends every line of the rows file as one row, then the partition notice for the source and
	 * datetime. Afterwards, copyToFiles writes the acquired datetimes into the source's
	 * active_partition folder.
	 */
	public static void main(String[] args) throws Exception {
		String source = args[2], dateTime = args[3];
		File rows = new File(args[4]);
		List<String> acquired = new ArrayList<String>();
		// The constructor fills this list. It is read only after close, as the tests do.
		CynapseInterface cynapse = new CynapseInterface(acquired);
		cynapse.init(args[0], Integer.parseInt(args[1]));
		cynapse.setPartitionInfo(source, dateTime);
		for (String row : Files.readAllLines(rows.toPath())) {
			Map<String, String> headers = new HashMap<String, String>();
			// Same path form that FileOps.parseHeader builds from a file name.
			headers.put("path", "raw/pm/" + source + "/" + dateTime);
			System.out.println("sendData " + row + ": " + cynapse.sendData(row.getBytes(), headers));
		}
		System.out.println("createActivePartInfo: " + cynapse.createActivePartInfo());
		cynapse.close();
		Map<String, List<String>> activePart = new HashMap<String, List<String>>();
		activePart.put(source, acquired);
		System.out.println("copyToFiles: " + FileOps.copyToFiles(activePart, rows.getName()));
	}
}
