package gmb;

import java.util.Timer;

public interface TimerCallback {

	void onTimer(Timer timer);

}
