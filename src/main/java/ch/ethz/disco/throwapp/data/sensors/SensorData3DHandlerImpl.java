/*
 * Stores timestamped 3D samples from one Android sensor and returns them by exact time or by time
 * range. The constructor picks the sensor and a matching listener for the given DataType.
 * startGather registers that listener with the SensorManager, which then calls back into
 * addDatum3D and notifies the registered data listeners. stopGather unregisters it, and the
 * samples already logged stay available.
 */
package ch.ethz.disco.throwapp.data.sensors;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.DataTypeNotSupportedException;
import ch.ethz.disco.throwapp.data.IData3DHandler;
import ch.ethz.disco.throwapp.data.IDataListener;
import ch.ethz.disco.throwapp.data.sensors.listeners.AbstractSensorListener;
import ch.ethz.disco.throwapp.data.sensors.listeners.AccelerometerListener;
import ch.ethz.disco.throwapp.data.sensors.listeners.GyroListener;
import ch.ethz.disco.throwapp.data.sensors.listeners.RotationVectorListener;

import java.util.Vector;
import java.util.concurrent.ConcurrentNavigableMap;

public class SensorData3DHandlerImpl implements IData3DHandler {
	private SensorData3DLog dataLog; 
	/**
	 * Requested sampling period in microseconds: 20000 µs is 20 ms, about 50 samples per second,
	 * and Android treats it only as a hint.
	 */
	int samplingPeriodUs = 20000; 
	private Sensor sensor;
	private SensorManager sm;
	private AbstractSensorListener sensorListener;

	public SensorData3DHandlerImpl(SensorManager sm, DataType type) throws DataTypeNotSupportedException{
		this.sm = sm;
		
		// Each case pairs a listener with the sensor type that listener accepts, because the
		// listener drops events from any other sensor type.
		switch (type) {
		case ACCELERATION:
			sensorListener = new AccelerometerListener(this);
			sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			break;
		case GYROSCOPE:
			sensorListener = new GyroListener(this);
			sensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			break;
		case ROTATION_VECTOR:
			sensorListener = new RotationVectorListener(this);
			sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			break;
		default:
			// Reached only for a DataType that has no case above.
			throw new DataTypeNotSupportedException(type);
		}

		this.dataLog = new SensorData3DLog();
	}

	@Override
	public void addDatum3D(double time, SensorData3D v) {
		// A second sample with the same time replaces the first.
		dataLog.addValue(time, v);
	}

	@Override
	public SensorData3D getDatum3D(double timestamp) {
		return dataLog.get(timestamp);
	}

	@Override
	public Vector<double[]> getRangeAsArray(double startTime, double endTime) {
		// Both bounds are inclusive and keys come in ascending order; only z is copied. For
		// example, keys 1.00, 1.02 and 1.04 with a range of 1.00 to 1.03 give times [1.00, 1.02].
		// An empty range gives two zero-length arrays.
		ConcurrentNavigableMap<Double, SensorData3D> range = this.dataLog.getValueRange(startTime, endTime);
		double[] times = new double[range.size()];
		double[] values = new double[range.size()];
		int k=0;
		for(double time : range.keySet()){
			times[k] = time;
			values[k] = range.get(time).getZ();
			k++;
		}
		Vector<double[]> result= new Vector<double[]>();
		result.add(times);
		result.add(values);
		return result;
	}

	@Override
	public void registerDataListener(IDataListener dataListener) {
		// Listeners are kept by the sensor listener, which notifies them after each sample is
		// stored.
		this.sensorListener.registerDataListener(dataListener);
	}

	@Override
	public void startGather() {
		this.sm.registerListener(this.sensorListener, this.sensor, samplingPeriodUs);
	}

	@Override
	public void stopGather() {
		this.sm.unregisterListener(this.sensorListener);
		
	}
}
