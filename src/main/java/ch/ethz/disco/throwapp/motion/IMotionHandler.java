/*
 * Controls motion detection: starting and stopping it, and adding or removing event listeners.
 */
package ch.ethz.disco.throwapp.motion;

public interface IMotionHandler {

	public void startMotionDetection();
	public void registerMotionListener(IMotionEventListener l);
	public void unregisterMotionListener(IMotionEventListener l);
	public void stopMotionDetection();
	
}
