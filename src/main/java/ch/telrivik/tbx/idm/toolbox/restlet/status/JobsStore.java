package ch.telrivik.tbx.idm.toolbox.restlet.status;

import org.json.JSONArray;

/**
 * This interface provides functions to store background jobs information
 * and gather this information.
 */
public interface JobsStore {	
	/**
	 * Add a job to the store and assign an ID for identifying the job.
	 * @param id Job UID
	 * @param job Job name
	 */
	public void addJob(Long id, String job);

	/**
	 * Add a job to the store and assign an ID for identifying the job.
	 * In addition, the name of the client where the job belongs to can be passed.
	 * @param id Job UID
	 * @param job Job name
	 * @param client Client name
	 */
	public void addJob(Long id, String job, String client);
	
	/**
	 * Delete a job from store by its ID.
	 * @param id Job UID
	 */
	public void delJob(Long id);
	
	/**
	 * Get a list of all jobs.
	 * @return Jobs array
	 */
	public String[] getJobs();
	
	/**
	 * Returns the job object by its UID.
	 * @param id Job UID
	 * @return Job data
	 */
	public Job getJob(Long id);
	
	/**
	 * Returns all jobs as JSONArray.
	 * @return Jobs JSON array
	 */
	public JSONArray getJobsJson();
}
