/*
 * Callback told that a sample of type t arrived at timestamp seconds.
 */
package ch.ethz.disco.throwapp.data;

public interface IDataListener {
	public void signalNewData(DataType t, double timestamp);
}
