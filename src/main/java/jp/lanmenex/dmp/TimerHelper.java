package jp.lanmenex.dmp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class define a singleton pattern timer.
 */
class TimerHelper {

	private final static String TAG =
			TimerHelper.class.getSimpleName();
	
	private int period = -1;
	private boolean isOn = false;
	/**
	 * Only one instance exists, so the static timer field is never shared between instances.
	 */
	private static Timer timer;
	private TimerTask task;
	private TimerHelpTask timerHelpTask;
	
	private static final TimerHelper instance = new TimerHelper();
	private TimerHelper() {
		
	}
	
	/**
	 * This method returns a timerHelper object. (singleton)
	 * 
	 * @return timerHelper object
	 */
	protected static TimerHelper getInstance() {
		return instance;
	}
	
	/**
	 * This method starts the timer.
	 */
	protected synchronized void on() {
		
		if (!isOn) {
			
			if (period > 0) {
				LogUtil.d(TAG, "timer on.");
				isOn = true;
				// A cancelled Timer cannot be scheduled again, so each start makes a new one.
				timer = new Timer();

				task = new TimerTask() {
					@Override
					public void run() {
						// The task is read when the timer fires, so setTimeTask can be called
						// before or after on(). If no task is set, the timer thread throws.
						timerHelpTask.run();
					}
				};
				timer.schedule(task, period, period);
			} else {
				LogUtil.d(TAG, "timer cannot start.");
			}

		} else {
			LogUtil.d(TAG, "timer is already started.");
		}
	}
	
	/**
	 * This method stops the timer.
	 */
	protected synchronized void off() {
		LogUtil.d(TAG, "timer off.");
		if (timer != null) {
			
			isOn = false;
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	/**
	 * This method set the period of the timer.
	 * 
	 * @param period
	 */
	protected void setPeriod(int period) {
		this.period = period;
		if (isOn) {
			off();
			on();
		}
	}
	
	/**
	 * This method set a task for timer to run on a schedule.
	 * 
	 * @param timerHelpTask
	 */
	protected void setTimeTask(TimerHelpTask timerHelpTask) {
		this.timerHelpTask = timerHelpTask;
	}
	
	/**
	 * This method returns a status of timer.
	 * 
	 * @return status of timer
	 */
	protected boolean isOn(){
		return isOn;
	}
	
	interface TimerHelpTask {
		
		/**
		 * task for timer to run on a schedule.
		 */
		void run();
	}
	
}
