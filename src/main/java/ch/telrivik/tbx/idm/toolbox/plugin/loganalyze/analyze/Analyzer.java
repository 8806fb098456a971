package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Analyzer {
	private int	logcount=0;
	private Map<String, Driver>	analyze;
	private HashMap<String, Duration> timeParams;
	/**
	 * Keyed by Calendar day of week, 1 to 7, each holding counters named SUCCESS, WARN, OTHER,
	 * ERROR and FATAL.
	 */
	private HashMap<Integer, HashMap<String, Integer>>	dowevents;	// DayOfWeek Events
	private Date from;
	private Date to;
	
	public Analyzer() {
		analyze = new HashMap<String, Driver>();
		timeParams = new HashMap<String, Duration>();
		dowevents = new HashMap<Integer, HashMap<String, Integer>>();
		
		HashMap<String, Integer> lin;
		// All seven days are seeded with zero counters so readers can get and unbox a count
		// without a null check.
		for (int i=1; i<8; i++) {
			dowevents.put(i, new HashMap<String, Integer>());
			lin = dowevents.get(i);
			lin.put("SUCCESS", 0);
			lin.put("WARN", 0);
			lin.put("OTHER", 0);
			lin.put("ERROR", 0);
			lin.put("FATAL", 0);
		}
	}

	/**
	 * @return the logcount
	 */
	public int getLogcount() {
		return logcount;
	}

	/**
	 * @param logcount the logcount to set
	 */
	public void setLogcount(int logcount) {
		this.logcount = logcount;
	}

	/**
	 * @return the analyze
	 */
	public Map<String, Driver> getAnalyze() {
		return analyze;
	}

	/**
	 * @param analyze the analyze to set
	 */
	public void setAnalyze(Map<String, Driver> analyze) {
		this.analyze = analyze;
	}

	/**
	 * @return the dowevents
	 */
	public HashMap<Integer, HashMap<String, Integer>> getDowevents() {
		return dowevents;
	}

	/**
	 * @param dowevents the dowevents to set
	 */
	public void setDowevents(HashMap<Integer, HashMap<String, Integer>> dowevents) {
		this.dowevents = dowevents;
	}

	/**
	 * @return the timeParams
	 */
	public HashMap<String, Duration> getTimeParams() {
		return timeParams;
	}
	/**
	 * @param timeParams the timeParams to set
	 */
	public void setTimeParams(HashMap<String, Duration> timeParams) {
		this.timeParams = timeParams;
	}
	
	public Date getFrom() {
		return from;
	}
	
	public void setFrom(Date from) {
		this.from = from;
	}
	
	public Date getTo() {
		return to;
	}
	
	public void setTo(Date to) {
		this.to = to;
	}
}
