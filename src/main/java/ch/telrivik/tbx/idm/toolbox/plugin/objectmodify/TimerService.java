/*
 * Delays tasks and then hands them to a handler: startTimer schedules a one-shot TimerTask on one
 * shared Timer, and on expiry the handler receives the Runnable instead of running it directly.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.objectmodify;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService {
	private final TimerHandler handler;
	private Timer timer = new Timer();

	public interface TimerHandler {
		 public void onTimerExpired(Runnable task);
	}

	TimerService(TimerHandler handler) {
	  this.handler = handler;
	}

	public void startTimer(long delay, final Runnable r) {
	  TimerTask tt = new TimerTask() {
	      public void run() {
	          handler.onTimerExpired(r);
	      } 
	  };
	  // The delay is in milliseconds, a negative delay throws IllegalArgumentException, and all
	  // tasks share this Timer's single background thread.
	  timer.schedule(tt, delay);
	}
}
