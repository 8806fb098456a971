package ch.telrivik.tbx.idm.toolbox.restlet.status;

/**
 * Class of a Job which collects the status information over the runtime.
 */
public class Job {
	private String name;
	private String client;
	private int currentProcess = 0;
	private int maxScale;
	private boolean dynamicStatus = false;
	
	/**
	 * Instantiation of the Job object with the Job name.
	 * @param name Job name
	 */
	public Job(String name) {
		this.name = name;
	}

	/**
	 * Instantiation of the Job object with the Job name and the belonging client.
	 * @param name Job name
	 * @param client Client name
	 */
	public Job(String name, String client) {
		this.name = name;
		this.client = client;
	}

	/**
	 * Returns the Job name.
	 * @return Job name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Set Job name.
	 * @param name Job name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns progress in percents.
	 * @return Process status in percents (0-100); 100 when there is nothing to process
	 */
	public int getProgressStatus() {
		// A zero scale means no total was ever set (or zero was set), so full progress is reported
		// instead of dividing by zero.
		if (this.maxScale == 0) return 100;
		// Multiplying before dividing keeps small ratios from becoming 0. Integer division
		// truncates, so 1 of 3 processed gives 33.
		return (this.currentProcess * 100 / this.maxScale);
	}
	
	/**
	 * Returns Jobs maximum scale to determine the total process.
	 * @return Job maximum scale
	 */
	public int getMaxScale() {
		return this.maxScale;
	}
	
	/**
	 * Sets the job maximum scale.
	 * @param maxScale Value of job maximum scale
	 */
	public void setMaxScale(int maxScale) {
		// Setting a scale marks the job as reporting progress and restarts counting from zero.
		this.dynamicStatus = true;
		this.maxScale = maxScale;
		this.currentProcess = 0;
	}
	
	/**
	 * Updates the job progress status information.
	 * @param progress The current processed values to update the status
	 */
	public void updateJobDetails(int progress) {
		// The argument is a delta added to the running count, not an absolute position. Nothing
		// clamps it, so the status can exceed 100.
		this.currentProcess += progress;
	}
	
	/**
	 * If the Job provides status information the method returns 'true',
	 * else 'false'.
	 * @return True if the job has status information
	 */
	public boolean hasDynamicStatus() {
		return this.dynamicStatus;
	}

	/**
	 * Provides the client name where the job belongs to. If no client is set the method returns null.
	 * @return Client name
	 */
	public String getClient() {
		return this.client;
	}
}
