package ch.telrivik.tbx.idm.toolbox.plugin.loganalyze.analyze;

/**
 * One event of a driver trace log that is not a success: where it happened and what it said.
 */
public class DriverError {

	/**
	 * A plain holder: every string may be null, and both ints are 0 until set.
	 */
	private String channel;

	private String object;

	private String message;

	private String time;

	private String event;

	private String sLogFileName;

	private int position;

	/** How often the same message was seen, counted while the report is built */
	private int tempcount;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getsLogFileName() {
		return sLogFileName;
	}

	public void setsLogFileName(String sLogFileName) {
		this.sLogFileName = sLogFileName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getTempcount() {
		return tempcount;
	}

	public void setTempcount(int tempcount) {
		this.tempcount = tempcount;
	}
}
