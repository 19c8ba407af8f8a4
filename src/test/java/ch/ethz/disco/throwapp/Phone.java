/*
 * Simulates the phone for Robolectric tests. The constructor registers two sensors, a back camera,
 * the peak sound and mounted storage, and start launches the launcher activity and hands its
 * preview a surface. sample feeds one accelerometer and one rotation-vector reading at the same
 * stamp, settling after each so callers can assert at once, and throwIt strings samples into a
 * whole throw, waiting on the wall clock for the peak.
 */
package ch.ethz.disco.throwapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * The phone's part, played on Robolectric: its sensors, back camera, peak sound, storage and the
 * window that gives the preview its surface; and a throw fed to the sensors sample by sample.
 */
public class Phone {
	static final long STEP_NS = 20000000L; // 50 Hz
	static final float G = 9.81f;
	static final float[] FACE_UP = { 0f, 0f, 0f };
	static final float[] FACE_DOWN = { 1f, 0f, 0f };

	final Application app = RuntimeEnvironment.getApplication();
	final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
	final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
	/**
	 * Sensor clock in nanoseconds, starting at 1 s and moved forward only by sample.
	 */
	long time = 1000000000L;

	public Phone() {
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(rotationVector);
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The peak sound's URI gets media info so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.peak2),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the launcher's intent; the window then gives the camera preview its surface. */
	@SuppressWarnings("unchecked")
	public ActivityController<ThrowActivity> start() throws ClassNotFoundException {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names the activity class, loaded by name; setup runs it through
		// create, start and resume.
		Class<ThrowActivity> screen = (Class<ThrowActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<ThrowActivity> controller = Robolectric.buildActivity(screen, launch).setup();
		SurfaceView surface = controller.get().mPreview.surfaceView;
		// The fake holder never reports a surface itself, so surfaceCreated is called by hand,
		// over a copy of the callback list that survives a callback changing it.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
			callback.surfaceCreated(surface.getHolder());
		return controller;
	}

	/**
	 * One throw: at rest, a push upward, free fall in the given orientation until the peak and on
	 * until the hang time is over, then the landing jolt.
	 */
	public void throwIt(float[] orientation, double hangTimeS) throws InterruptedException {
		for (int i = 0; i < 5; i++)
			sample(G, orientation);
		for (int i = 0; i < 12; i++)
			sample(G + 15, orientation);
		// takeoff is the first free-fall stamp; 0.5 s of free fall is 25 samples.
		long takeoff = time;
		while (time < takeoff + 500000000L)
			sample(0, orientation);
		// the peak comes from a timer on the wall clock
		awaitEvent(3000);
		// Hang time counts from takeoff: for 1.0 s the loop ends exactly 50 steps later and the
		// landing sample carries that stamp.
		while (time < takeoff + (long) (hangTimeS * 1e9))
			sample(0, orientation);
		sample(G + 30, orientation);
	}

	/** One accelerometer and one rotation-vector sample, each followed by the main looper. */
	void sample(float accZ, float[] rotation) throws InterruptedException {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(time).setValues(new float[] { 0f, 0f, accZ }).build());
		// Settling between the two readings lets detectors finish the acceleration before the
		// rotation arrives.
		settle();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
				.setTimestamp(time).setValues(rotation.clone()).build());
		settle();
		time += STEP_NS;
	}

	/**
	 * Waits until every motion detector that listens to the sensors has taken its samples and
	 * sleeps again, then runs the main looper.
	 */
	void settle() throws InterruptedException {
		for (SensorEventListener listener : shadowOf(sm).getListeners())
			for (Object detector : (List<?>) ReflectionHelpers.getField(listener, "dataListeners")) {
				Queue<?> backlog = ReflectionHelpers.getField(detector, "backLogData");
				Thread thread = ReflectionHelpers.getField(detector, "thread");
				// A detector is idle when its thread is gone, or its queue is empty and it sleeps
				// with a timeout; otherwise it polls every 1 ms with no upper bound.
				while (thread != null && thread.isAlive() && !(backlog.isEmpty() && thread.getState() == Thread.State.TIMED_WAITING))
					Thread.sleep(1);
			}
		mainLooper.idle();
	}

	/** The views the user sees on a screen, top to bottom. */
	static List<View> shown(View view) {
		// Depth first, returning leaves only; groups never appear and an empty group adds nothing.
		List<View> views = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(shown(((ViewGroup) view).getChildAt(i)));
		} else
			views.add(view);
		return views;
	}

	/**
	 * The back camera as a phone has it (robolectric.properties installs it): a capture needs the
	 * preview running and stops it, and the JPEG comes later on the main looper.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			stopPreview();
			// The JPEG is an empty array and arrives only when the main looper is idled, never
			// inside takePicture.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(new byte[0], camera));
		}
	}

	/** Waits at most the given time for the peak timer's event to reach the main looper, then runs it. */
	void awaitEvent(long maxMs) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMs;
		// Polls every 1 ms while nothing is queued; on timeout it idles anyway, so the throw just
		// goes on.
		while (mainLooper.isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(1);
		mainLooper.idle();
	}
}
