/*
 * Base for the sensor listeners. It keeps the data listeners to notify and leaves the Android
 * callbacks to subclasses, which store each sample and then call every entry in dataListeners.
 */
package ch.ethz.disco.throwapp.data.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import ch.ethz.disco.throwapp.data.IDataListener;

import java.util.ArrayList;

public abstract class AbstractSensorListener implements SensorEventListener {

	protected ArrayList<IDataListener> dataListeners = new ArrayList<IDataListener>();

	public void registerDataListener(IDataListener l){
		// There is no duplicate check, so a listener added twice is notified twice.
		this.dataListeners.add(l);
	}

	/**
	 * This method is called by Android every time new data is received.
	 */
	public abstract void onSensorChanged(SensorEvent event);

	@Override
	public abstract void onAccuracyChanged(Sensor sensor, int accuracy);


}
