package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

/**
 * Tracks min, max and a running mean of durations; the first value counts as sample one.
 */
public class Duration {

	private int maxDuration;
	
	private int minDuration;
	
	private float averageDuration;

	private int cnt;

	/**
	 * Create an duration object with default values
	 * @param d Initial duration
	 */
	public Duration(int d) {
		this.maxDuration = d;
		this.minDuration = d;
		this.averageDuration = d;
		this.cnt = 1;
	}
	
	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int duration) {
		this.maxDuration = duration;
	}

	public int getMinDuration() {
		return minDuration;
	}

	public void setMinDuration(int duration) {
		this.minDuration = duration;
	}

	/**
	 * Rounds the float mean to the nearest int, e.g. 12.5 becomes 13.
	 */
	public int getAverageDuration() {
		return Math.round(averageDuration);
	}

	public void setAverageDuration(int averageDuration) {
		this.averageDuration = averageDuration;
	}
	
	public void processDurations(int duration) {
	
		if(duration >= this.maxDuration) this.maxDuration = duration;
		if(this.minDuration >= duration) this.minDuration = duration;
		
		/*
		 * Average: newavg = oldavg + (value - oldavg)/cnt, cnt counting this value
		 */
		this.averageDuration += (duration - this.averageDuration) / (this.cnt + 1);
		
		// cnt is raised after the update to count this value
		this.cnt++;
	}
	    
}
