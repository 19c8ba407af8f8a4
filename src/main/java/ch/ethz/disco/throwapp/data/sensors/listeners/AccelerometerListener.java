/*
 * Handles accelerometer events by converting the nanosecond timestamp to seconds, storing x, y and
 * z in the given handler, and then notifying every data listener. Storing before notifying lets a
 * listener fetch the sample with getDatum3D at the signalled time.
 */
package ch.ethz.disco.throwapp.data.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.IDataListener;
import ch.ethz.disco.throwapp.data.sensors.SensorData3D;
import ch.ethz.disco.throwapp.data.sensors.SensorData3DHandlerImpl;

public class AccelerometerListener extends AbstractSensorListener {
	private SensorData3DHandlerImpl accH;

	public AccelerometerListener(SensorData3DHandlerImpl accHandler) {
		this.accH = accHandler;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// For example, 2,500,000,000 ns becomes 2.5 s. The same expression is used for the
			// signal, so it matches the stored key exactly.
			this.accH.addDatum3D(event.timestamp/1000000000., new SensorData3D(event.values[0], event.values[1], event.values[2]));
			for(IDataListener l: this.dataListeners){
				l.signalNewData(DataType.ACCELERATION, event.timestamp/1000000000.);
			}
		}
	}

}
