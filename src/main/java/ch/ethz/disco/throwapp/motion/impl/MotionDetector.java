/*
 * Detects one vertical throw from queued sensor notifications and reports its phases to registered
 * listeners. Sensor listeners call signalNewData, which queues a type and timestamp and interrupts
 * the worker thread. run() takes one entry per pass, fetches the datum from the matching handler
 * and steps through REST, ACCELERATION and FREEFALL, sending LAUNCH, TAKEOFF, PEAK, TOUCHDOWN and
 * ORIENTED. start() creates the thread that signalNewData interrupts. After TOUCHDOWN the loop
 * ends, so each start() covers one throw.
 */
package ch.ethz.disco.throwapp.motion.impl;

import android.hardware.SensorManager;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.IData3DHandler;
import ch.ethz.disco.throwapp.data.IDataListener;
import ch.ethz.disco.throwapp.data.sensors.SensorData3D;
import ch.ethz.disco.throwapp.motion.IMotionEventListener;
import ch.ethz.disco.throwapp.motion.MotionEvent;
import ch.ethz.disco.throwapp.util.MyLogger;
import ch.ethz.disco.throwapp.util.physics.MyMath;
import ch.ethz.disco.throwapp.util.physics.MyPhysics;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MotionDetector implements Runnable, IDataListener {
	private static String TAG = "MotionDetector";
	/**
	 * Limit in m/s² on z minus gravity; beyond it, rest ends and LAUNCH is sent.
	 */
	private static double nonzeroThreshold = 2.5;
	/**
	 * Lowest corrected v0 that counts as takeoff; smaller values keep the state at ACCELERATION.
	 */
	private static double minInitSpeed = 1;
	/**
	 * Rise in magnitude between two consecutive samples that marks touchdown during free fall.
	 */
	private static double maxSlope = 2;
	private static double gravity = 9.81;
	private float[] wantedOrientation = new float[] {0,0,1};
	private float orientationTol = (float) (Math.PI / 6); // in radians
	/**
	 * Uncorrected speed kept from takeoff so that touchdown can derive a new correction factor.
	 */
	private double rawV0;
	Thread thread;

	private IData3DHandler accHandler;
	private IData3DHandler rotHandler;
	/**
	 * Scales rawV0 into v0. It is recomputed at touchdown and reused by the next start() on this
	 * object.
	 */
	private double correctionFactor;
	/**
	 * Written by sensor threads and drained by run(); the concurrent queue lets both sides use it
	 * without locks.
	 */
	private ConcurrentLinkedQueue<BackLogElement> backLogData;
	private ArrayList<IMotionEventListener> listeners;
	/**
	 * Marked volatile so that a change made by stop() or by run() is seen by the other thread.
	 */
	private volatile boolean isRunning;
	/**
	 * Previous accelerometer sample. It starts at zero, so the first lastSign is -1.
	 */
	private SensorData3D lastAcceleration;
	double takeOffTime;
	double launchTime;
	MotionState currentMotion;
	private ArrayList<String> log;

	public MotionDetector(IData3DHandler accHandler, IData3DHandler rotHandler, double correctionFactor, float[] wantedOrientation){
		this.accHandler = accHandler;
		this.rotHandler = rotHandler;
		this.correctionFactor = correctionFactor;
		this.wantedOrientation = wantedOrientation;
		this.accHandler.registerDataListener(this);
		this.rotHandler.registerDataListener(this);
		this.backLogData = new ConcurrentLinkedQueue<MotionDetector.BackLogElement>();
		this.listeners = new ArrayList<IMotionEventListener>();
		this.isRunning = false; 
		this.lastAcceleration = new SensorData3D(0,0,0);
		this.takeOffTime = 0;
		this.launchTime = 0;
		this.currentMotion = MotionState.REST;
	}

	@Override
	public synchronized void signalNewData(DataType t, double timestamp) {
		this.backLogData.add(new BackLogElement(t, timestamp));
		// Cuts the worker's 100 ms sleep short. If the worker is busy, the set interrupt flag ends
		// its next sleep at once.
		this.thread.interrupt();
	}

	@Override
	public void run() {
		MyLogger.log(TAG, "Thread run() called.");
		log = new ArrayList<String>();
		log.add("New Measurement");
		log.add("Correction Factor = " + this.correctionFactor);
		while(isRunning){
			// wait for new data, one element is handled per pass
			while (backLogData.isEmpty()) {
				if(!isRunning)
					return;
				try {
					// Polls every 100 ms. The interrupt only ends the wait early and is ignored.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			MyLogger.log(TAG, "Backlog: " + backLogData.size());
			
			SensorData3D acceleration;
			BackLogElement data = backLogData.remove();
			double lastSign;
			Double nextTimestamp = data.time;
			if (data.type.equals(DataType.ACCELERATION)) {
				acceleration = this.accHandler.getDatum3D(nextTimestamp);
				// Removes gravity so that a phone at rest reads near zero; for example, z = 13.0
				// gives accZ ≈ 3.19.
				double accZ = acceleration.getZ() - (float) gravity;
				double sign = Math.signum(accZ);
				lastSign = Math.signum(this.lastAcceleration.getZ() - (float) gravity);
				
				MyLogger.log(TAG, "T: " + nextTimestamp + ", Z: " + accZ);
				
				/* React to the new acceleration data. */
				switch (currentMotion) {
				case REST:
					// nonzero Acceleration that indicates beginning of acceleration
					if (Math.abs(accZ) > nonzeroThreshold) {
						// The absolute value is used, so z = 7.0 (accZ ≈ -2.81) also counts as a
						// launch.
						currentMotion  = MotionState.ACCELERATION;
						this.launchTime = nextTimestamp;
						advertiseAll(nextTimestamp, MotionEvent.LAUNCH, this.correctionFactor);
					} 
					break;
					
				case ACCELERATION:
					// once our acceleration starts changing sign we're decelerating
					if (Double.compare(sign, lastSign) != 0) {
						
						// The range includes both ends and holds raw z values, with gravity not
						// subtracted.
						Vector<double[]> v = accHandler.getRangeAsArray(
								this.launchTime, nextTimestamp);
						rawV0 = MyPhysics.speedFromAcc(v.get(0),v.get(1));
						double v0 = this.correctionFactor * rawV0;
						// Below the limit, the next sign change tries again.
						if (v0 > minInitSpeed) {
							long now = System.currentTimeMillis();
							// time to peak v0 / g converted from s to ms
							double timeToPeakMs = 1000000 * v0 / gravity / 1000 ;
							MyLogger.log(TAG, "Time till peak " +timeToPeakMs + " ms");
							// This works out to 1000 * v0 / g; for example, v0 = 4.905 gives 500
							// ms after the current wall-clock time.
							Date timeOfPeak = new Date((long) timeToPeakMs + now);
							final double thisTime = nextTimestamp;
							this.takeOffTime = nextTimestamp;
							this.currentMotion = MotionState.FREEFALL;
							advertiseAll(nextTimestamp, MotionEvent.TAKEOFF,
									v0, timeToPeakMs);
							
							// A daemon timer, so the callback runs on the timer thread and not on
							// this loop. Its one task ends the timer's thread.
							final Timer peakTimer = new Timer("Peak Timer", true);
							TimerTask peakTimerTask = new TimerTask() {
								
								@Override
								public void run() {
									// Runs on the timer thread, so PEAK can reach listeners
									// concurrently with events from the detector loop.
									advertiseAll(thisTime + timeToPeakMs/1000,
											MotionEvent.PEAK);
									peakTimer.cancel();
								}
							};
							peakTimer.schedule(peakTimerTask, timeOfPeak);
						}
					}
					break;
					
				case FREEFALL:
					// We need to determine the time of impact from this
					// sudden change in acceleration 
					if (acceleration.getMagnitude() - this.lastAcceleration.getMagnitude() > maxSlope) {
						this.currentMotion = MotionState.REST;
						double hangTime = nextTimestamp - this.takeOffTime;
						// For example, a hangTime of 1.0 s and a rawV0 of 4.0 give (4.905 - 0.3) /
						// 4.0 ≈ 1.151.
						this.correctionFactor = (0.5 * gravity * hangTime - 0.3 / hangTime )/ this.rawV0;
						MyLogger.log(TAG, "New correction Factor: " + this.correctionFactor);
						advertiseAll(nextTimestamp, MotionEvent.TOUCHDOWN,
								hangTime, this.correctionFactor);
						// Ends the loop after this pass; stop() called afterwards finds isRunning
						// false and does not join.
						isRunning = false;
					}
				default:
					break;
				}
				// Updated in every state, so comparisons use the sample taken just before in queue
				// order.
				this.lastAcceleration = acceleration;
			} else if (data.type.equals(DataType.ROTATION_VECTOR)) {
				if (this.currentMotion == MotionState.FREEFALL) {
					float [] rotMatrix = new float [9];
					SensorData3D rotation = this.rotHandler.getDatum3D(nextTimestamp);
					float [] rotationVector = new float [3]; 
					rotationVector[0] = (float) rotation.getX();
					rotationVector[1] = (float) rotation.getY();
					rotationVector[2] = (float) rotation.getZ();
					SensorManager.getRotationMatrixFromVector(rotMatrix, rotationVector);
					float [] orientation = new float[3];
					// Elements 2, 5 and 8 of the row-major matrix form its third column: the
					// device z axis in world coordinates.
					orientation[0] = rotMatrix[2];    
					orientation[1] = rotMatrix[5]; 
					orientation[2] = rotMatrix[8]; 

					MyLogger.log(TAG,
							String.format("Orientation: [%1.2f,%1.2f,%1.2f]",
									orientation[0],orientation[1],orientation[2]));

					// The state does not change here, so ORIENTED repeats for every rotation
					// sample within tolerance.
					if (MyMath.angleInTol(orientation, this.wantedOrientation, this.orientationTol)) {
						MyLogger.log(TAG, "ORIENTATION REACHED at "+ nextTimestamp);
						// Sent with a null data array.
						advertiseAll(nextTimestamp, MotionEvent.ORIENTED,(double[]) null);
					}
				}
			} else if (!data.type.equals(DataType.GYROSCOPE)) {
				MyLogger.log(TAG, "Could not identify data from backlog");
			}
		}
		MyLogger.log(TAG, "Thread done run()-ing");
	}


	public void stop(){
		if(this.isRunning){
			this.isRunning = false;
			try {
				MyLogger.log(TAG, "join()-ing Thread");
				// Waits for run() to return, but a PEAK timer that is already scheduled may still
				// fire.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * A new thread is created and started only when not running.
	 */
	public void start(){
		if(!this.isRunning){
			this.isRunning = true;
			// A new Thread is needed because a finished one cannot be restarted.
			thread = new Thread(this,"MotionDetector-Thread");
			thread.start();
		}
	}

	void registerListener(IMotionEventListener listener) {
		// contains compares with equals, so a second registration of the same listener is refused
		// and logged.
		if(!listeners.contains(listener)){
			this.listeners.add(listener);
			MyLogger.log(TAG, "Listener registered");
		} else {
			MyLogger.log(TAG, "Failed to register Listener");
		}
	}

	void unregisterListener(IMotionEventListener listener) {
		if(listeners.contains(listener)){
			this.listeners.remove(listener);
		}
	}

	private void advertiseAll(Double timestamp, MotionEvent me, double ... args){
		// Listeners are called in registration order on the calling thread.
		for (IMotionEventListener listener : listeners){
			listener.onMotionEvent(timestamp, me, args);
		}
	}


	/**
	 * An element of the Backlog data with the type of data and the timestamp.
	 * 
	 */
	private class BackLogElement {
		DataType type;
		Double time;

		public BackLogElement(DataType type, Double time) {
			this.type = type;
			this.time = time;
		}
	}

}
