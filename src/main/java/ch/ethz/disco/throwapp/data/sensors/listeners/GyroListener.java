/*
 * Handles gyroscope events in the same way: the timestamp goes from nanoseconds to seconds, x, y
 * and z go into the handler, and then every data listener is signalled with GYROSCOPE.
 */
package ch.ethz.disco.throwapp.data.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.IDataListener;
import ch.ethz.disco.throwapp.data.sensors.SensorData3D;
import ch.ethz.disco.throwapp.data.sensors.SensorData3DHandlerImpl;

public class GyroListener extends AbstractSensorListener {

	SensorData3DHandlerImpl gh;

	public GyroListener(SensorData3DHandlerImpl gyroHandler) {
		this.gh = gyroHandler;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Stored before the loop below, so a listener reacting to the signal can already read
			// this sample at that exact key.
			this.gh.addDatum3D(event.timestamp/1000000000., new SensorData3D(event.values[0], event.values[1], event.values[2]));
			for(IDataListener l: this.dataListeners){
				l.signalNewData(DataType.GYROSCOPE, event.timestamp/1000000000.);
			}
		}

	}
}
