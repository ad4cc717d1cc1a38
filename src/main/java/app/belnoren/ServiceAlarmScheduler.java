/*
 * Both public methods take the same path. They build an explicit intent for the service's own
 * class and package, wrap it in a one-shot PendingIntent keyed by requestCode, and set an
 * RTC_WAKEUP alarm for it.
 */
package app.belnoren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules a one-shot alarm that starts the given service one minute later.
 *
 * @param <T> the service type to start
 */
public class ServiceAlarmScheduler<T extends Service> {
	private static final int ALARM_DELAY_MS = 60 * 1000;

	/**
	 * Defaults to 99. Schedulers that share a request code and target the same service yield
	 * matching PendingIntents, so a newer alarm replaces the pending one.
	 */
	private int requestCode = 99;

	public ServiceAlarmScheduler() {
	}

	public ServiceAlarmScheduler(int requestCode) {
		this.requestCode = requestCode;
	}

	public void scheduleService(T service) {
		setServiceAlarm(service);
	}

	public void rescheduleService(T service) {
		setServiceAlarm(service);
	}

	private void setServiceAlarm(T service) {
		Intent intent = new Intent(service.getApplicationContext(), service.getClass());
		intent.setPackage(service.getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		PendingIntent pendingIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// The trigger time is the current wall-clock time plus 60000 ms, and RTC_WAKEUP wakes the
		// device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_DELAY_MS, pendingIntent);
	}

}
