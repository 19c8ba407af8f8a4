package ch.ethz.disco.throwapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.ethz.disco.throwapp.data.DataType;
import ch.ethz.disco.throwapp.data.DataTypeNotSupportedException;
import ch.ethz.disco.throwapp.data.IData3DHandler;
import ch.ethz.disco.throwapp.data.sensors.SensorData3DHandlerImpl;
import ch.ethz.disco.throwapp.motion.IMotionEventListener;
import ch.ethz.disco.throwapp.motion.IMotionHandler;
import ch.ethz.disco.throwapp.motion.MotionEvent;
import ch.ethz.disco.throwapp.motion.impl.MotionHandlerImpl;
import ch.ethz.disco.throwapp.util.MyLogger;
import ch.ethz.disco.throwapp.util.physics.MyPhysics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives one throw. Motion events start the camera, and touchdown shows the highest picture. After
 * any pause the activity finishes instead of starting again.
 */
public class ThrowActivity extends Activity implements IMotionEventListener {

	static final String TAG = "ThrowActivity";
	int cameraCurrentlyLocked;

	// the camera id of the rear-facing camera
	int defaultCameraId;
	// true if peak detection is enabled
	boolean doPeakDetect;
	Long firstStatusTimeStamp = null;
	boolean finished = false;
	boolean mhIsStarted = false;

	boolean inBurstMode;
	MotionEvent lastEvent;
	double lastEventTime;
	double lastPicTime;
	private double lastTimeToPeakMs;
	LinearLayout lStatus;
	Preview mPreview;
	MediaPlayer peakSound;
	private IMotionHandler mh;
	// number of cameras
	int numberOfCameras;
	Integer picsShown;

	double takeoffTime;
	Handler uiHandler;
	
	// the orientation which is wanted when taking the picture
	float[] wantedOrientation = { 0f, 0f, 1f };
	double correctionFactor;
	Camera mCamera;
	double[] eventArgs;
	IData3DHandler accH;
	IData3DHandler gyroH;
	IData3DHandler rotH;
	// true if statuslog and result screen should be displayed
	boolean reportOn;
	ArrayList<String> statusLog;
	SensorManager sm;

	double maxCorrection = 4.5;

	// values of correction factor are held within this bounds
	double minCorrection = 1.5;

	// the takeoff velocity
	double velocity;

	// true if camera is currently in use
	Boolean cameraInUse = false;

	private long cameraDelayMs = 150;

	// time marker when the newest picture was initiated
	private long lastPictureTakenMs = 0;

	// should only keep the peak picture
	private boolean onlySavePeakPic = true;

	// preferences
	SharedPreferences prefs;

	// all pictures: Key=height, Value=absolute path of filename
	ConcurrentHashMap<Double, String> pictures;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // turn off title and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		setContentView(R.layout.activity_throw);
		View v = findViewById(R.id.back);
		v.setBackgroundColor(0xff325300);

		lStatus = (LinearLayout) findViewById(R.id.status);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		reportOn = prefs.getBoolean("report_on", true);
		correctionFactor = prefs.getFloat("correctionFactor", 1.5f);
		doPeakDetect = prefs.getBoolean("peak_detect_on", true);
		onlySavePeakPic = prefs.getBoolean("only_save_peak_pic", true);
		cameraDelayMs = prefs.getLong("cameraDelayMs", 200);

		readWantedOrientation();

		pictures = new ConcurrentHashMap<Double, String> ();
		// Create our Preview view and set it as the content of our activity.
		mPreview = new Preview(this);
		mPreview.setBackgroundColor(0xff325300);
		// lStatus and the back view belong to activity_throw, which this call replaces with the
		// camera preview.
		setContentView(mPreview);

		numberOfCameras = Camera.getNumberOfCameras();

		peakSound = MediaPlayer.create(this, R.raw.peak2);

		// Find the ID of the default camera
		CameraInfo cameraInfo = new CameraInfo();
		// If several cameras face back, the last index wins; if none does, defaultCameraId stays
		// 0.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
			}
		}

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		uiHandler = new MotionEventHandler();
	}

	private void readWantedOrientation() {
		wantedOrientation[0] = prefs.getFloat("wantedOrientationX", 0f);
		wantedOrientation[1] = prefs.getFloat("wantedOrientationY", 0f);
		wantedOrientation[2] = prefs.getFloat("wantedOrientationZ", 1f);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause always sets finished, so returning to this activity closes it instead of
		// reopening the camera for a second throw.
		if (finished)
			finish();
		else {
			mCamera = Camera.open();
			cameraCurrentlyLocked = defaultCameraId;
			mPreview.setCamera(mCamera);

			statusLog = new ArrayList<String> ();
			try {
				accH = new SensorData3DHandlerImpl(sm,
						DataType.ACCELERATION);
				rotH = new SensorData3DHandlerImpl(sm,
						DataType.ROTATION_VECTOR);
			} catch (DataTypeNotSupportedException e) {
				Log.e(TAG, "Data Type seems not to be supported");
				e.printStackTrace();
			}
			startMotionHandler();
		}
	}

	@Override
	protected void onPause() {
		finished = true;
		stopMotionHandler();

		// Because the Camera object is a shared resource, it's very
		// important to release it when the activity is paused.

		lStatus.removeAllViews();
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (peakSound != null)
			peakSound.release();
		super.onDestroy();
	}

	private void startMotionHandler() {
		// Register with motion handler
		mh = new MotionHandlerImpl(accH, rotH, correctionFactor, wantedOrientation);
		mh.registerMotionListener(this);
		mhIsStarted = true;
		accH.startGather();
		rotH.startGather();
		mh.startMotionDetection();

		MyLogger.log(TAG, "Motion handler started");

	}

	private void stopMotionHandler() {

		// store correction factor for next use
		SharedPreferences.Editor editor = prefs.edit();
		// Both learned values are saved here and read back in onCreate, so the next throw starts
		// from them instead of the defaults 1.5 and 200.
		editor.putFloat("correctionFactor", (float) correctionFactor);
		editor.putLong("cameraDelayMs", cameraDelayMs);
		editor.commit(); 

		mhIsStarted = false;
		if (mh != null)
			mh.stopMotionDetection();
		accH.stopGather();
		rotH.stopGather();
		Log.d(TAG, "Motion handler stopped");
	}

	@Override
	public void onMotionEvent(Double timestamp, MotionEvent me, double... args) {
		// Each message carries its own event, time and arguments, so events that come before the UI
		// thread runs are all handled, in their order.
		uiHandler.obtainMessage(0, new Object[] { me, timestamp, args }).sendToTarget();
	}

	private void addStatusLine(String status) {
		if (reportOn) {
			if (firstStatusTimeStamp == null)
				firstStatusTimeStamp = System.currentTimeMillis();

			// Seconds since the first status line, e.g. 1234 ms gives "[1.234] > ...".
			double timestamp = (System.currentTimeMillis() - firstStatusTimeStamp) / 1000.0;

			statusLog.add(String.format("[%1.3f] > %s", timestamp, status));
			Log.v(TAG, status);
		}
	}

	class MotionEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Object[] event = (Object[]) msg.obj;
			lastEvent = (MotionEvent) event[0];
			lastEventTime = (Double) event[1];

			// only copy if arguments are valid; eventArgs keeps the last non-empty argument list
			double[] args = (double[]) event[2];
			if (args != null && args.length > 0)
				eventArgs = args;

			switch (lastEvent) {
			case LAUNCH:
				addStatusLine("Launch detected");
				break;
			case TAKEOFF:
				addStatusLine("TAKEOFF detected");
				takeoffTime = lastEventTime;

				addStatusLine(String.format("Takeoff velocity v0 =  %1.2f m/s", eventArgs[0]));
				velocity = eventArgs[0];

				lastTimeToPeakMs = eventArgs[1];

				addStatusLine(String.format("Time till peak = %1.3f ms", eventArgs[1]));
				// Peak height is v0²/2g, e.g. v0 = 4.43 m/s gives about 1.00 m.
				addStatusLine(String.format("Peak height prediction = %1.2f m", eventArgs[0] * eventArgs[0] / 2 / MyPhysics.GRAVITY));
				break;
			case PEAK:
				addStatusLine("Now at PEAK");
				if (doPeakDetect)
					peakSound.start();
				break;
			// Pictures start once the time since takeoff exceeds 90% of the time to peak minus the
			// camera delay. For example, 500 ms to peak and 200 ms delay gives 0.45 - 0.2 = 0.25
			// s. Only one picture is pending at a time, and cameraInUse is cleared when the JPEG
			// arrives.
			case ORIENTED:
				// only take picture if not within first 90% of time to peak
				if (lastEventTime - takeoffTime > 0.9 * (lastTimeToPeakMs / 1000) - cameraDelayMs / 1000.0) {
					// only take picture if camera not busy!
					synchronized (cameraInUse) {
						if (!cameraInUse) {
							cameraInUse = true;

							addStatusLine(String.format("Take Picture at = %1.3f s", lastEventTime - takeoffTime));
							lastPicTime = lastEventTime - takeoffTime;

							lastPictureTakenMs = System.currentTimeMillis();
							mCamera.takePicture(new MyShutterCallback(), null, new JPEGCallBack());
						}
					}
				}
				break;
			case TOUCHDOWN:
				// if the last picture is still getting developed and written wait for at most 5
				// seconds for the file to be initialized. The JPEG arrives on this thread, so the
				// message comes back every 500 ms instead of the thread sleeping.
				if (lastPictureTakenMs > 0 && pictures.isEmpty() && msg.arg1 < 10) {
					sendMessageDelayed(obtainMessage(0, msg.arg1 + 1, 0, msg.obj), 500);
					break;
				}
				addStatusLine("TOUCHDOWN detected");
				addStatusLine(String.format("Hang time = %1.3f s", eventArgs[0]));

				double newcorrFactor = eventArgs[1];
				// crop correction factor when out of range
				if (newcorrFactor > maxCorrection)
					newcorrFactor = maxCorrection;
				else if (newcorrFactor < minCorrection)
					newcorrFactor = minCorrection;
				// The value is clamped to [1.5, 4.5], then blended with weight 0.4. For example,
				// old 1.5 and measured 5.0 are clamped to 4.5, giving 0.9 + 1.8 = 2.7.
				correctionFactor = 0.6 * correctionFactor + 0.4 * newcorrFactor;

				// refresh media scanner for the highest picture, if there is one
				double maxHeight = Double.NEGATIVE_INFINITY;
				// Keys are heights, so pictures at equal heights share one entry and the later one
				// replaces the earlier.
				for (Double height : pictures.keySet()) {
					if (height > maxHeight)
						maxHeight = height;
				}
				if (!pictures.isEmpty())
					refreshMediaScanner(pictures.get(maxHeight));
				finished = true;
				if (reportOn) {
					if (!pictures.isEmpty()) {
						setContentView(new ResultView(ThrowActivity.this, statusLog, pictures.get(maxHeight)));
					}
					else {
						Intent intent = new Intent(ThrowActivity.this, FailActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					if (pictures.isEmpty()) {
						Intent intent = new Intent(ThrowActivity.this, FailActivity.class);
						finished = true;
						startActivity(intent);
					}
					else
						showPicture(pictures.get(maxHeight));
				}
				break;
			}
		}
	}

	class JPEGCallBack implements PictureCallback {
		public void onPictureTaken(byte[] data, Camera camera) {

			// The delay is measured from the takePicture call to JPEG delivery.
			long cameradelay = System.currentTimeMillis() - lastPictureTakenMs;
			// Exponential smoothing with weight 0.4 in long arithmetic. For example, old 200 and
			// measured 300 give (1200 + 1200) / 10 = 240.
			cameraDelayMs = (cameraDelayMs * 6 + 4 * cameradelay) / 10;
			addStatusLine(String.format("Camera delay updated to = %d ms", cameraDelayMs));

			final File picPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + "ThrowMeApp"
					+ "/");
			final String filename = "ThrowMeApp-" + String.format("%d.jpg", System.currentTimeMillis());
			// Height is v0·t − g/2·t² with g = 9.81. For example, v0 = 4 m/s and t = 0.3 s give
			// 1.2 − 0.441 = 0.759 m.
			final double picHeight = -4.905 * lastPicTime * lastPicTime + velocity * lastPicTime;
			Log.d(TAG, "new Pic: " + picPath + filename);
			addStatusLine(String.format("Picture taken at height %1.2f m", picHeight));
			// picture delivered: restart the preview, which the capture stopped, and reset flag
			camera.startPreview();
			synchronized (cameraInUse) {
				cameraInUse = false;
			}

			// Writing runs off the callback thread. The touchdown handler can therefore see an
			// empty map while a file is still being written, which is why it waits.
			new Thread(new Runnable() {
				public void run() {

					try {
						String state = Environment.getExternalStorageState();
						Log.d(TAG, state);

						if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							Log.d(TAG, "onPictureTaken - SD card read only");
							throw new IOException("onPictureTaken - SD card read only");
						} else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
							Log.d(TAG, "onPictureTaken - SD card not mounted ");
							throw new IOException("onPictureTaken - SD card not mounted");
						} else {
							// We can read or write the media

							// create place to store pictures
							picPath.mkdirs();

							// Only a file written without an exception gets a map entry. A failed
							// write leaves the map unchanged and can lead to FailActivity.
							File file = new File(picPath, filename);

							FileOutputStream outStream = new FileOutputStream(file);
							try {
								outStream.write(data);
								outStream.flush();
							} finally {
								outStream.close();
							}

							Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);

							// store in results map
							pictures.put(picHeight, file.getAbsolutePath());
						}
					} 

					catch (FileNotFoundException e) {
						Log.d(TAG, "onPictureTaken - File Not Found");
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(TAG, "onPictureTaken - IO Exception");
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	void refreshMediaScanner(String path) {
		MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
	}

	void showPicture(String picpath) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(picpath)), "image/jpeg");
		finished = true;
		startActivity(intent);
	}

	class MyShutterCallback implements ShutterCallback {
		public void onShutter() {
			Log.d(TAG, "Shutter Callback");
		}
	}

	public void keepButtonClicked() {

		// find the highest result and delete every other picture
		double maxHeight = Double.NEGATIVE_INFINITY;
		for (Double height : pictures.keySet()) {
			if (height > maxHeight) {
				maxHeight = height;
			}
		}

		// Every file except the one at the highest height is deleted. The kept file is left in
		// place.
		if (onlySavePeakPic) {
			for (Double height : pictures.keySet()) {
				if (height != maxHeight) {
					String path = pictures.get(height);
					File f = new File(path);
					if (f.exists())
						f.delete();
				}
			}
		}

		// pictures saved already
		Toast.makeText(this, getString(R.string.picture_saved), Toast.LENGTH_LONG).show();
		finished = true;
		finish();
	}

	public void deleteButtonClicked() {
		// delete the recently taken pictures
		for (Double height : pictures.keySet()) {
			String path = pictures.get(height);
			File f = new File(path);
			if (f.exists())
				f.delete();
		}

		Toast.makeText(this, getString(R.string.picture_deleted), Toast.LENGTH_LONG).show();
		finished = true;
		finish();
	}
}
