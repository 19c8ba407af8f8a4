/*
 * Checked exception for a DataType a handler cannot serve; the message names that type.
 */
package ch.ethz.disco.throwapp.data;

public class DataTypeNotSupportedException extends Exception {
	
	private static final long serialVersionUID = -7825421622354079329L;

	public DataTypeNotSupportedException(DataType t){
		super("This Data Type is not supported: "+ t.toString());
	}
}
