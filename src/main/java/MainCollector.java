public class MainCollector {

	/**
	 * Entry point with an empty body; running it starts no collection.
	 */
	public static void main(String[] args) {
	}

}
