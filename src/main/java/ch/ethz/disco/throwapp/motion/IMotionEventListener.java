/*
 * Receives motion events with a time and event-specific values; data may be null.
 */
package ch.ethz.disco.throwapp.motion;

public interface IMotionEventListener {
	void onMotionEvent(Double time, MotionEvent me, double ... data);
}
