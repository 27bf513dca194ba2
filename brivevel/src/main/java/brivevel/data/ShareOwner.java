package brivevel.data;

/**
 * The interface a class requires to hold celebrity shares.
 */
public interface ShareOwner {
	/**
	 * Get the celebrity manager that the owner it's interested in.
	 */
	public CelebrityManager getManager();
}
