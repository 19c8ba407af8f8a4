/*
 * Handles rotation vector events: it keeps only the first three values, stores them in the handler
 * under the timestamp in seconds, and then signals ROTATION_VECTOR to every data listener.
 */
package ch.ethz.disco.throwapp.data.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.IDataListener;
import ch.ethz.disco.throwapp.data.sensors.SensorData3D;
import ch.ethz.disco.throwapp.data.sensors.SensorData3DHandlerImpl;

public class RotationVectorListener extends AbstractSensorListener {

	SensorData3DHandlerImpl rotHandler;

	public RotationVectorListener(SensorData3DHandlerImpl rotHandler) {
		this.rotHandler = rotHandler;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// Division by 1e9 turns nanoseconds into seconds. The identical expression below keeps
			// the signalled time equal to the stored key, so lookups by it succeed.
			this.rotHandler.addDatum3D(event.timestamp/1000000000., new SensorData3D(event.values[0], event.values[1], event.values[2]));
			for(IDataListener l: this.dataListeners){
				l.signalNewData(DataType.ROTATION_VECTOR, event.timestamp/1000000000.);
			}
		}

	}
}
