package ch.telrivik.tbx.idm.toolbox.restlet.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the JobsStore interface.
 */
public class JobsStoreImpl implements JobsStore {
	/**
	 * Keyed by job ID, so adding an existing ID replaces the earlier job. HashMap iteration order
	 * is unspecified, so listing order is not stable.
	 */
	private Map<Long, Job> jobs = new HashMap<Long, Job>();
	
	/**
	 * Add a job to the store and assign an ID for identifying the job.
	 * @param id Job UID
	 * @param job Job name
	 */
	@Override
	public void addJob(Long id, String job) {
		this.jobs.put(id, new Job(job));
	}
	
	/**
	 * Add a job to the store and assign an ID for identifying the job.
	 * In addition, the name of the client where the job belongs to can be passed.
	 * @param id Job UID
	 * @param job Job name
	 * @param client Client name
	 */
	@Override
	public void addJob(Long id, String job, String client) {
		this.jobs.put(id, new Job(job, client));
	}
		
	/**
	 * Delete a job from store by its ID.
	 * @param id Job UID
	 */
	@Override
	public void delJob(Long id) {
		this.jobs.remove(id);
	}
	
	/**
	 * Get a list of all jobs.
	 * @return Jobs array
	 */
	@Override
	public String[] getJobs() {
		// Only names are returned, so IDs are lost and duplicate names may appear.
		ArrayList<String> list = new ArrayList<String>();
		
		for (Job job : this.jobs.values()) {
			list.add(job.getName());
		}
		
		return list.toArray(new String[0]);
	}
	
	/**
	 * Returns the job object by its UID.
	 * @param id Job UID
	 * @return Job data
	 */
	@Override
	public Job getJob(Long id) {
		// Returns null for an unknown ID.
		return this.jobs.get(id);
	}
	
	/**
	 * Returns all jobs as JSONArray.
	 * @return Jobs JSON array
	 */
	@Override
	public JSONArray getJobsJson() {
		JSONArray jobsArray = new JSONArray();
		
		for (Map.Entry<Long, Job> pair : this.jobs.entrySet()) {
			JSONObject jsonJob = new JSONObject();
			Job job = pair.getValue();
			
			// Only jobs with a scale carry progressStatus. In org.json, putting a null client
			// leaves the key out, so both branches omit a null client.
			if (job.hasDynamicStatus()) {
				// The ID is written as a string, not a number.
				jsonJob.put("id", pair.getKey().toString())
					.put("type", job.getName())
					.put("progressStatus", job.getProgressStatus())
					.put("client", job.getClient());
					
				jobsArray.put(jsonJob);
			} else {
				jsonJob.put("id", pair.getKey().toString())
				.put("type", job.getName());
				if ( job.getClient() != null )
					jsonJob.put("client", job.getClient());
				jobsArray.put(jsonJob);
			}
		}
		
		return jobsArray;
	}
}
