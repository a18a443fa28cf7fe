package app.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.webrtc.ThreadUtils;

/**
 * Reports whether an object is near the proximity sensor.
 */
public class ProximitySensor implements SensorEventListener {
	
	/**
	 * All public methods and sensor callbacks must run on the one thread this checker accepts.
	 */
	public final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();
	public final Runnable callback;
	public final SensorManager sensorManager;
	public Sensor sensor;
	public boolean near;
	
	public ProximitySensor(Context context, Runnable callback) {
		this.callback = callback;
		sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	/**
	 * Construct a new ProximitySensor.
	 *
	 * @param context Context used for getting access to the proximity sensor
	 *                service.
	 * @param sensorStateCallback Called when the sensor state has changed.
	 */
	public static ProximitySensor create(Context context, Runnable sensorStateCallback) {
		return new ProximitySensor(context, sensorStateCallback);
	}
	
	/**
	 * Stops listening for the sensor.
	 */
	public void stop() {
		threadChecker.checkIsOnValidThread();
		// With no sensor set there is nothing to unregister.
		if (sensor == null) {
			return;
		}
		sensorManager.unregisterListener(this, sensor);
	}
	
	/**
	 * Gets the current sensor state.
	 */
	public boolean isNear() {
		threadChecker.checkIsOnValidThread();
		
		return near;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		threadChecker.checkIsOnValidThread();
		
		SensorChecks.check(sensor.getType() == Sensor.TYPE_PROXIMITY);
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		threadChecker.checkIsOnValidThread();
		
		SensorChecks.check(event.sensor.getType() == Sensor.TYPE_PROXIMITY);
		
		// A reading below the maximum range counts as near; e.g. with a 5 cm range, 0 is near and
		// 5 is far.
		if (event.values[0] < event.sensor.getMaximumRange()) {
			near = true;
		}
		else {
			near = false;
		}
		
		// The callback is optional and runs after near is updated, so isNear inside it returns the
		// new state.
		if (callback != null) {
			callback.run();
		}
	}
}
