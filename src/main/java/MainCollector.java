public class MainCollector {

	/**
	 * Entry point: hands the arguments (-n agent -f conf/flume.conf) to Flume's own launcher,
	 * which runs the agent that hosts PraxisSource.
	 */
	public static void main(String[] args) {
		org.apache.flume.node.Application.main(args);
	}

}
