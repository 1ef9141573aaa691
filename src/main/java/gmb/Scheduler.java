package gmb;

import java.util.Timer;
import java.util.TimerTask;

public final class Scheduler {

	/**
	 * Starts a timer that calls callback.onTimer each period; cancel the returned timer to stop it.
	 */
	public static Timer schedule(final TimerCallback callback, int delay, int period){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				callback.onTimer(timer);
			}
		}, delay, period);
		return timer;
	}

}
