package ch.telrivik.tbx.idm.toolbox.tasks;

/**
 * Interface for Tasks.
 */
public interface TaskInterface {

    /**
     * Method to run a job
     */
    public void execJob();

    /**
     * Returns true if the thread is running
     */
    public boolean isRunning();

    /**
     * Returns time (in millisec) since the epoch of the last run.
     *
     * @return Unix timestamp
     */
    public long lastRun();

    /**
     * Returns the state of the job with the task result in a human readable string.
     *
     * @param msg Returns the state of the job with the task result in a human readable string.
     * @return Job success/error i.e. number of objects loaded or error
     */
    public int getStatus(StringBuilder msg);

    /**
     * Returns the log of the last execution
     */
    public String getLog();

    /**
     * Clears the log of the previous runs
     */
    public void clearLog();

    /**
     * Returns time (in millisec) since the epoch of the next scheduled run.
     *
     * @return unix timestamp
     */
    public long getNextRun();
}
