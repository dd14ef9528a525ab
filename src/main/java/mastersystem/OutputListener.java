package mastersystem;

/**
 * The same listener serves every chip, so the meaning of port depends on which chip calls it.
 */
public interface OutputListener {
	/**
	 * Called by a chip for each output it makes
	 * @param port port, memory address or kind of event
	 * @param value value written, or -1 for a read
	 * @param cycles cycles of the current batch already used
	 */
	public void outputAvailable(int port, int value, int cycles);
}
