/*
 * Time-ordered map of 3D samples keyed by seconds, built on a concurrent skip list so the sensor
 * callback can write while another thread reads. It also remembers the last key added, for
 * getLastValue.
 */
package ch.ethz.disco.throwapp.data.sensors;

import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class SensorData3DLog extends ConcurrentSkipListMap<Double, SensorData3D> {
	private static final long serialVersionUID = 6735992873913198894L;
	
	private double lastKey; 
	
	public SensorData3DLog(){
	}
	
	public void addValue(double time, SensorData3D v){
		this.put(time, v);
		this.lastKey = time;
	}
	
	public SensorData3D getLastValue(){
		// Before any addValue, lastKey is 0.0, so this looks up key 0.0.
		return this.get(this.lastKey);
	}
	
	public SensorData3D getValue(double timestamp){
		return this.get(timestamp);
	}
	
	public ConcurrentNavigableMap<Double, SensorData3D> getValueRange(double startTime, double endTime){
		return this.subMap(startTime, true, endTime, true);
	}
	
}
