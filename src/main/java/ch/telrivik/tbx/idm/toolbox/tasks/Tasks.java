package ch.telrivik.tbx.idm.toolbox.tasks;

import java.util.ArrayList;

/**
 * This class implements the Singleton pattern. 
 * It holds the registered jobs and starts the thread which executes them.
 */
public class Tasks {
	protected static Tasks instance = null;
	protected Tasks () {};
	protected static ArrayList<TaskInterface> registered = null;
	protected Runnable runner = null;
	protected boolean running = true;
	protected static long id=0;
	
	
	/**
	 * Only the first call creates the instance and the job list and starts the polling thread.
	 * Later calls return the same instance.
	 */
	public static synchronized Tasks getInstance() {
		if ( instance == null ) {
			instance = new Tasks();
			// The list exists before the thread starts, so the thread never sees it null.
			registered = new ArrayList<TaskInterface>();
			// Start thread to run registered jobs
			Runnable runner = new TaskThread(instance);
			Thread t = new Thread ( runner );
			t.start();
			// Holds the polling thread's ID.
			id = t.getId();
		}
		return instance;
	}
	
	/**
	 * Adds a job to the pool 
	 */
	public synchronized void addJob( TaskInterface ji ) {
		registered.add(ji);
	}
	
	/**
	 * Deletes job from the pool 
	 */
	public synchronized void delJob ( TaskInterface ji ) {
		registered.remove(ji);
	}
	
	/**
	 * Returns list of the added jobs
	 */
	public ArrayList<TaskInterface> getJobs() {
		// Returns the live list, not a copy. Callers should iterate while holding this instance's
		// lock, as TaskThread does.
		return registered;
	}
	
	/**
	 * Returns true if thread runs 
	 */
	public boolean isRunning() {
		return (running);
	}
	
	/**
	 * Shutdowns the thread
	 */
	public void shutdown() {
		// The thread stops after its current sleep and pass. getInstance never starts a new one.
		running = false;
	}
	
	/**
	 * Returns id of the Thread
	 */
	public long getId() {
		return id;
	}
}
