package ch.telrivik.tbx.idm.toolbox.tasks;

import java.util.ArrayList;

/**
 * This class checks if running jobs exists and if new jobs are scheduled for execution
 */
public class TaskThread implements Runnable {
	private Tasks jobs = null;

	
	public TaskThread (Tasks jobs) {
		this.jobs = jobs;
	}
	
	@Override
	public void run() {
		
		// Check if a job is scheduled for execution 
		while ( this.jobs.isRunning() ) {
			// Wait a second
			try {
				Thread.sleep ( 1000 );
			} catch ( Exception e ){
				// Interruption is ignored. The loop ends only after shutdown clears the running
				// flag.
				;
			}
			
			long now = System.currentTimeMillis();
			
			// Iterate over a copy of all jobs, as other threads add and delete them
			ArrayList<TaskInterface> current;
			// Locks the same Tasks monitor as addJob and delJob, so the copy never sees a change
			// in progress.
			synchronized ( this.jobs ) {
				current = new ArrayList<TaskInterface>( this.jobs.getJobs() );
			}
			for ( TaskInterface ji : current ) {
				// Check if job must be executed
				if ( ( ji.getNextRun() < now ) && !ji.isRunning() )
					ji.execJob();
			}
		}
	}	
}
