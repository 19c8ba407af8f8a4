package ch.ethz.disco.throwapp.data;

import ch.ethz.disco.throwapp.data.sensors.SensorData3D;

import java.util.Vector;

/**
 * Timestamps are sensor event times converted to seconds, and they are the keys used by getDatum3D
 * and getRangeAsArray.
 */
public interface IData3DHandler {
	public void addDatum3D(double time, SensorData3D datum);
	/**
	 * Exact-key lookup: the timestamp must equal one that was added.
	 */
	public SensorData3D getDatum3D(double timestamp);

	/**
	 * Returns a Vector which contains first at index 0 a array with all the timestamps in
	 * the given time range and at index 1 the corresponding z values from the IData3DHandler.
	 * 
	 * @param startTime Start of time range
	 * @param endTime End of time range
	 */
	public Vector<double[]> getRangeAsArray(double startTime, double endTime);
	public void registerDataListener(IDataListener l);
	public void startGather();
	public void stopGather();
}
