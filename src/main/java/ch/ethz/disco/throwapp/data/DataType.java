/*
 * Kinds of sensor data the app handles, each tied to one Android sensor.
 */
package ch.ethz.disco.throwapp.data;

public enum DataType {
	ACCELERATION,
	GYROSCOPE,
	ROTATION_VECTOR
}
