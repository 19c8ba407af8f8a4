package ch.ethz.disco.throwapp.motion.impl;

import ch.ethz.disco.throwapp.data.IData3DHandler;
import ch.ethz.disco.throwapp.motion.IMotionEventListener;
import ch.ethz.disco.throwapp.motion.IMotionHandler;

public class MotionHandlerImpl implements IMotionHandler{
	private static String TAG = "MotionHandler";
	private MotionDetector md;

	/**
	 * Constructs a new Motion Handler
	 * 
	 * @param accH The Accelerometer Handler which is used for the Detector to receive Accelerometer Data
	 * @param rotH The Rotation Vector Handler which is used for the Detector to receive Rotation Vector Data
	 * @param correctionFactor The correction factor for the initial speed 
	 * @param wantedOrientation The Orientation which should be reached during free fall
	 */
	public MotionHandlerImpl(IData3DHandler accH, IData3DHandler rotH, double correctionFactor, float[] wantedOrientation) {
		// The detector registers itself with both handlers at once, so the handlers signal it from
		// then on.
		this.md = new MotionDetector(accH, rotH, correctionFactor, wantedOrientation);

	}

	@Override
	public void startMotionDetection() {
		// Motion detection must be started before the handlers gather data, because signals go to
		// the detector thread.
		this.md.start();
	}

	@Override
	public void registerMotionListener(IMotionEventListener l) {
		this.md.registerListener(l);
		
	}

	@Override
	public void unregisterMotionListener(IMotionEventListener l) {
		this.md.unregisterListener(l);
		
	}

	@Override
	public void stopMotionDetection() {
		this.md.stop();
	}

}
