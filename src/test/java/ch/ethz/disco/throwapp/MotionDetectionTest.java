/*
 * Drives motion detection on simulated sensors. setUp wires an acceleration handler and a
 * rotation-vector handler over the Phone's SensorManager into a MotionHandlerImpl, starts
 * detection and then gathering, and records every event except ORIENTED and PEAK together with its
 * arguments. Tests feed 50 Hz samples through Phone.sample, which waits for the detectors before
 * returning, so assertions may follow the last sample directly. The last test checks the physics
 * and vector helpers on their own.
 */
package ch.ethz.disco.throwapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.IData3DHandler;
import ch.ethz.disco.throwapp.data.sensors.SensorData3DHandlerImpl;
import ch.ethz.disco.throwapp.motion.IMotionEventListener;
import ch.ethz.disco.throwapp.motion.IMotionHandler;
import ch.ethz.disco.throwapp.motion.MotionEvent;
import ch.ethz.disco.throwapp.motion.impl.MotionHandlerImpl;
import ch.ethz.disco.throwapp.util.physics.MyMath;
import ch.ethz.disco.throwapp.util.physics.MyPhysics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
	Phone phone;
	IMotionHandler mh;
	/**
	 * events and args stay index-aligned because the listener adds to both in one call.
	 */
	final List<MotionEvent> events = new CopyOnWriteArrayList<MotionEvent>();
	final List<double[]> args = new CopyOnWriteArrayList<double[]>();
	final IMotionEventListener listener = new IMotionEventListener() {
		public void onMotionEvent(Double time, MotionEvent me, double... data) {
			if (me != MotionEvent.ORIENTED && me != MotionEvent.PEAK) {
				events.add(me);
				args.add(data);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		IData3DHandler accH = new SensorData3DHandlerImpl(phone.sm, DataType.ACCELERATION);
		IData3DHandler rotH = new SensorData3DHandlerImpl(phone.sm, DataType.ROTATION_VECTOR);
		mh = new MotionHandlerImpl(accH, rotH, 1.5, new float[] { 0f, 0f, 1f });
		mh.registerMotionListener(listener);
		mh.startMotionDetection();
		accH.startGather();
		rotH.startGather();
	}

	@After
	public void tearDown() {
		mh.stopMotionDetection();
	}

	/**
	 * Each sample is G + 15 m/s² face up and moves the clock 20 ms, so push(12) spans 0.24 s; the
	 * tests rely on that for LAUNCH and a takeoff speed above 1 m/s.
	 */
	void push(int samples) throws InterruptedException {
		for (int i = 0; i < samples; i++)
			phone.sample(Phone.G + 15, Phone.FACE_UP);
	}

	@Test
	public void handlersGatherStoreLookUpReturnRangesAndAnnounce() throws Exception {
		// Phone registers only the accelerometer and rotation vector, so the gyroscope is added
		// for the loop's second case.
		shadowOf(phone.sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		DataType[] types = { DataType.ACCELERATION, DataType.GYROSCOPE, DataType.ROTATION_VECTOR };
		int[] sensors = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR };
		for (int k = 0; k < types.length; k++) {
			IData3DHandler handler = new SensorData3DHandlerImpl(phone.sm, types[k]);
			final List<String> announced = new ArrayList<String>();
			handler.registerDataListener((type, time) -> announced.add(type + "@" + time));
			handler.startGather();
			Sensor sensor = phone.sm.getDefaultSensor(sensors[k]);
			for (int i = 0; i < 3; i++)
				shadowOf(phone.sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
						.setTimestamp(2000000000L + i * Phone.STEP_NS).setValues(new float[] { 1f, 2f, 3f + i }).build());
			handler.stopGather();
			shadowOf(phone.sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setTimestamp(3000000000L).setValues(new float[] { 1f, 2f, 9f }).build());

			// Nanosecond stamps become seconds: the three samples sit at 2.00, 2.02 and 2.04 s
			// with z = 3, 4, 5. The 3.0 s event came after stopGather, so only three are
			// announced.
			assertEquals(types[k] + "@2.0", announced.get(0));
			assertEquals(3, announced.size());
			assertEquals(2.0, handler.getDatum3D(2.02).getY(), 0);
			assertEquals(4.0, handler.getDatum3D(2.02).getZ(), 0);
			// The range holds the times first and the matching z values second, with both ends
			// included: 4 and 5.
			Vector<double[]> range = handler.getRangeAsArray(2.02, 2.04);
			assertArrayEquals(new double[] { 2.02, 2.04 }, range.get(0), 0);
			assertArrayEquals(new double[] { 4.0, 5.0 }, range.get(1), 0);
		}
	}

	@Test
	public void detectionAnnouncesThrowEventsInOrderToRegisteredListeners() throws Exception {
		final List<MotionEvent> all = new CopyOnWriteArrayList<MotionEvent>();
		mh.registerMotionListener((time, me, data) -> all.add(me));
		for (int i = 0; i < 3; i++)
			phone.sample(Phone.G, Phone.FACE_UP);
		// already running: nothing to start
		mh.startMotionDetection();
		push(12);
		// Twenty free-fall samples are 0.4 s; the loop below then waits up to 100 × 20 ms of wall
		// clock, since PEAK does not follow from a sample.
		for (int i = 0; i < 20; i++)
			phone.sample(0, Phone.FACE_UP);
		for (int i = 0; i < 100 && !all.contains(MotionEvent.PEAK); i++)
			Thread.sleep(20);
		phone.sample(Phone.G + 30, Phone.FACE_UP);

		assertEquals(List.of(MotionEvent.LAUNCH, MotionEvent.TAKEOFF, MotionEvent.TOUCHDOWN), events);
		// all also sees ORIENTED, third after LAUNCH and TAKEOFF, and the G + 30 landing ends it
		// with PEAK then TOUCHDOWN.
		assertEquals(MotionEvent.ORIENTED, all.get(2));
		assertEquals(MotionEvent.PEAK, all.get(all.size() - 2));
		assertEquals(MotionEvent.TOUCHDOWN, all.get(all.size() - 1));
	}

	@Test
	public void unregisteredListenerAndStoppedDetectionHearNothing() throws Exception {
		mh.unregisterMotionListener(listener);
		push(2);
		assertTrue(events.isEmpty());

		mh.registerMotionListener(listener);
		mh.stopMotionDetection();
		push(12);
		phone.sample(0, Phone.FACE_UP);
		assertTrue(events.isEmpty());
	}

	@Test
	public void launchNeedsThresholdAndTakeoffNeedsSignChangeWithSpeed() throws Exception {
		// G ± 2 raises nothing; neither do two G + 3 samples and one free-fall sample, before
		// push(12) gives LAUNCH alone.
		phone.sample(Phone.G + 2, Phone.FACE_UP);
		phone.sample(Phone.G - 2, Phone.FACE_UP);
		assertTrue(events.isEmpty());

		// a weak push that ends too slow
		phone.sample(Phone.G + 3, Phone.FACE_UP);
		phone.sample(Phone.G + 3, Phone.FACE_UP);
		phone.sample(0, Phone.FACE_UP);
		// pushing on, with no change of sign
		push(12);
		assertEquals(List.of(MotionEvent.LAUNCH), events);
		assertEquals(1.5, args.get(0)[0], 0);

		// The first free-fall sample gives TAKEOFF with v0 and then v0 / 9.81 s in milliseconds,
		// e.g. v0 = 2.0 gives about 203.9.
		phone.sample(0, Phone.FACE_UP);
		assertEquals(List.of(MotionEvent.LAUNCH, MotionEvent.TAKEOFF), events);
		double v0 = args.get(1)[0];
		assertTrue(v0 > 1);
		assertEquals(1000 * v0 / 9.81, args.get(1)[1], 1e-9);
	}

	@Test
	public void touchdownNeedsJumpInMagnitude() throws Exception {
		// takeoff is the stamp of the first free-fall sample; 1.5 m/s² is no landing, and the jump
		// to G two steps later gives TOUCHDOWN with 2 × 20 ms = 0.04 s.
		push(12);
		long takeoff = phone.time;
		phone.sample(0, Phone.FACE_UP);
		phone.sample(1.5f, Phone.FACE_UP);
		assertEquals(List.of(MotionEvent.LAUNCH, MotionEvent.TAKEOFF), events);

		long landing = phone.time;
		phone.sample(Phone.G, Phone.FACE_UP);
		assertEquals(MotionEvent.TOUCHDOWN, events.get(2));
		assertEquals((landing - takeoff) / 1e9, args.get(2)[0], 1e-9);
	}

	@Test
	public void orientedOnlyInFreeFallFacingWantedWay() throws Exception {
		final List<Double> oriented = new CopyOnWriteArrayList<Double>();
		mh.registerMotionListener((time, me, data) -> {
			if (me == MotionEvent.ORIENTED)
				oriented.add(time);
		});
		// The pushed samples are face up but not in free fall and the takeoff sample faces down,
		// so the single ORIENTED comes one step after takeoff.
		push(12);
		long takeoff = phone.time;
		phone.sample(0, Phone.FACE_DOWN);
		phone.sample(0, Phone.FACE_UP);

		assertEquals(List.of((takeoff + Phone.STEP_NS) / 1e9), oriented);
	}

	@Test
	public void physicsAndMath() {
		double[] times = { 0, 0.1, 0.2, 0.3, 0.4, 0.5 };
		double[] acc = new double[times.length];
		java.util.Arrays.fill(acc, 9.81 + 2);
		// 2 m/s² above 9.81 over 0.5 s gives 1.0 m/s; two samples give 0 even at 20 m/s².
		assertEquals(1.0, MyPhysics.speedFromAcc(times, acc), 1e-9);
		assertEquals(0.0, MyPhysics.speedFromAcc(new double[] { 0, 0.1 }, new double[] { 20, 20 }), 0);

		float[] up = { 0f, 0f, 1f };
		// Within 30°, (0, 0.5, 1) is atan(0.5) ≈ 26.6° off and passes, while (0, 1, 1) at 45° and
		// the zero vector fail; equalFTol fails on any component off by 0.3.
		assertTrue(MyMath.angleInTol(up, new float[] { 0f, 0.5f, 1f }, (float) (Math.PI / 6)));
		assertFalse(MyMath.angleInTol(up, new float[] { 0f, 1f, 1f }, (float) (Math.PI / 6)));
		assertFalse(MyMath.angleInTol(up, new float[] { 0f, 0f, 0f }, (float) (Math.PI / 6)));
		assertTrue(MyMath.equalFTol(up, new float[] { 0.1f, -0.1f, 1.1f }, 0.2f));
		assertFalse(MyMath.equalFTol(up, new float[] { 0.1f, -0.3f, 1f }, 0.2f));
	}
}
