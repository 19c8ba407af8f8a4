/*
 * Holds one 3-axis sample with no setters; getMagnitude gives its Euclidean length, so (3, 4, 0)
 * yields 5 and a free-fall reading near zero yields about 0.
 */
package ch.ethz.disco.throwapp.data.sensors;

/**
 * One sample of a 3-axis sensor, as the three values of a SensorEvent.
 */
public class SensorData3D {
	private double x;
	private double y;
	private double z;

	public SensorData3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Length of the vector, e.g. about 9.81 for an accelerometer at rest.
	 */
	public double getMagnitude() {
		return Math.sqrt(x * x + y * y + z * z);
	}
}
