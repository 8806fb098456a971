package ch.telrivik.tbx.idm.toolbox.tasks;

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
				;
			}
			
			long now = System.currentTimeMillis();
			
			// Iterate over all jobs
			for ( TaskInterface ji : this.jobs.getJobs() ) {
				// Check if job must be executed
				if ( ( ji.getNextRun() < now ) && ( ji.isRunning() == false ) )
					ji.execJob();
			}
		}
	}	
}
