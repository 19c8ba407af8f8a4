/*
 * Tests the throw screen against the simulated Phone. Most tests start the app, throw once through
 * Phone.throwIt and then read the activity's status log, pictures map, views, started intents and
 * stored preferences. Log checks go through assertInOrder, which needs each expected text in order
 * but allows other lines between, and picture timings are parsed back from the log. The last tests
 * cover the fail screen, leaving and returning, and picture decoding on their own.
 */
package ch.ethz.disco.throwapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import ch.ethz.disco.throwapp.motion.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThrowActivityTest {
	Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
	}

	/**
	 * Face up, with a 1.0 s hang time.
	 */
	ThrowActivity thrownFaceUp() throws Exception {
		ThrowActivity activity = phone.start().get();
		phone.throwIt(Phone.FACE_UP, 1.0);
		return activity;
	}

	/**
	 * The entry with the largest key; keys are checked against the predicted peak height, so it is
	 * the picture taken highest.
	 */
	String highestPicture(ThrowActivity activity) {
		return activity.pictures.get(Collections.max(activity.pictures.keySet()));
	}

	List<View> screen(ThrowActivity activity) {
		// The content frame's first child is the activity's own layout, flattened to its leaf
		// views.
		return Phone.shown(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	Button button(ThrowActivity activity, String text) {
		for (View view : screen(activity))
			if (view instanceof Button && ((Button) view).getText().toString().equals(text))
				return (Button) view;
		throw new AssertionError("no button " + text);
	}

	/** Seconds since takeoff of each picture, from the status log. */
	List<Double> pictureTimes(ThrowActivity activity) {
		List<Double> times = new ArrayList<Double>();
		for (String line : activity.statusLog)
			if (line.contains("Take Picture at = "))
				times.add(Double.parseDouble(line.replaceAll(".*= ([0-9.]+) s", "$1")));
		return times;
	}

	void assertInOrder(List<String> log, String... starts) {
		int line = 0;
		for (String start : starts) {
			while (line < log.size() && !log.get(line).contains("> " + start))
				line++;
			// line++ moves past the match, so the next text is searched from the following line,
			// and a text listed twice needs two lines; each match needs "> " just before it.
			assertTrue(start + " in " + log, line++ < log.size());
		}
	}

	@Test
	public void startOpensCameraIntoPreviewAndRunsDetection() throws Exception {
		ThrowActivity activity = phone.start().get();

		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		// Two sensor listeners, accelerometer and rotation vector; one pushed sample already logs
		// Launch.
		assertEquals(2, shadowOf(phone.sm).getListeners().size());
		phone.sample(Phone.G + 15, Phone.FACE_UP);
		assertInOrder(activity.statusLog, "Launch detected");
	}

	@Test
	public void throwGivesReportAndPeakSound() throws Exception {
		ThrowActivity activity = thrownFaceUp();

		// The height is v² / (2 × 9.81) with two decimals, so v = 3 m/s logs 0.46 m; 1.000 s holds
		// because throwIt lands 50 steps after takeoff.
		assertInOrder(activity.statusLog, "Launch detected", "TAKEOFF detected", "Takeoff velocity v0 = ",
				"Time till peak = ", String.format("Peak height prediction = %1.2f m", activity.velocity * activity.velocity / 2 / 9.81),
				"Now at PEAK", "TOUCHDOWN detected", "Hang time = 1.000 s");
		assertTrue(activity.peakSound.isPlaying());
	}

	@Test
	public void peakSoundOnlyWithPeakDetection() throws Exception {
		// With peak detection off, PEAK is still logged but the sound stays silent.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("peak_detect_on", false).commit();
		ThrowActivity activity = thrownFaceUp();

		assertInOrder(activity.statusLog, "Now at PEAK");
		assertFalse(activity.peakSound.isPlaying());
	}

	@Test
	public void picturesAreTakenFromNinetyPercentOfTimeToPeakAndStored() throws Exception {
		ThrowActivity activity = thrownFaceUp();

		assertFalse(activity.pictures.isEmpty());
		for (String path : activity.pictures.values()) {
			File parent = new File(path).getParentFile();
			assertTrue(new File(path).exists());
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ThrowMeApp"), parent);
		}
		// For v = 3 m/s the time to peak is 0.306 s, so the first picture must fall in (0.075,
		// 0.095] s, one 20 ms step wide.
		double timeToPeakS = activity.velocity / 9.81;
		// the first picture waits for 90% of the time to peak less the camera delay of 200 ms
		double first = pictureTimes(activity).get(0);
		assertTrue(first > 0.9 * timeToPeakS - 0.2);
		assertTrue(first <= 0.9 * timeToPeakS - 0.2 + 0.02);
		assertTrue(Collections.max(activity.pictures.keySet()) <= activity.velocity * activity.velocity / 2 / 9.81);
		// Robolectric's camera answers at once, so the learned delay drops from 200 ms
		assertInOrder(activity.statusLog, "Camera delay updated to = 12");
	}

	@Test
	public void resultScreenShowsHighestPictureButtonsAndLog() throws Exception {
		ThrowActivity activity = thrownFaceUp();

		List<View> shown = screen(activity);
		// Order: picture, Keep, one other view, Delete, then one text per log line; only the
		// highest picture reaches the media scanner.
		Bitmap picture = ((BitmapDrawable) ((ImageView) shown.get(0)).getDrawable()).getBitmap();
		assertEquals(highestPicture(activity), shadowOf(picture).getCreatedFromPath());
		assertEquals("Keep", ((Button) shown.get(1)).getText().toString());
		assertEquals("Delete", ((Button) shown.get(3)).getText().toString());
		assertEquals(activity.statusLog.size(), shown.size() - 4);
		assertEquals(activity.statusLog.get(0), ((TextView) shown.get(4)).getText().toString());
		assertEquals(Set.of(highestPicture(activity)), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void eventsComingTogetherAreAllHandledAndTouchdownWaitsForThePicture() throws Exception {
		ThrowActivity activity = phone.start().get();
		// all reach the UI thread before it runs; the picture 0.6 s after takeoff is below the launch height
		activity.onMotionEvent(1.0, MotionEvent.LAUNCH, 1.5);
		activity.onMotionEvent(1.2, MotionEvent.TAKEOFF, 2.0, 1000 * 2.0 / 9.81);
		activity.onMotionEvent(1.8, MotionEvent.ORIENTED, (double[]) null);
		activity.onMotionEvent(2.0, MotionEvent.TOUCHDOWN, 0.8, 3.0);
		phone.mainLooper.idle();
		// Waits about 1 s of wall time for the capture, then advances the looper clock 1 s so
		// delayed posts run and TOUCHDOWN follows the picture.
		for (int i = 0; i < 1000 && activity.pictures.isEmpty(); i++)
			Thread.sleep(1);
		phone.mainLooper.idleFor(Duration.ofSeconds(1));

		assertInOrder(activity.statusLog, "Launch detected", "TAKEOFF detected", "Take Picture at = 0.600 s",
				"Picture taken at height -0.57 m", "TOUCHDOWN detected");
		String highest = highestPicture(activity);
		Bitmap picture = ((BitmapDrawable) ((ImageView) screen(activity).get(0)).getDrawable()).getBitmap();
		assertEquals(highest, shadowOf(picture).getCreatedFromPath());
		button(activity, "Keep").performClick();
		assertTrue(new File(highest).exists());
	}

	@Test
	public void keepLeavesOnlyTheHighestPicture() throws Exception {
		ThrowActivity activity = thrownFaceUp();
		String highest = highestPicture(activity);

		button(activity, "Keep").performClick();

		// Each file exists exactly when it is the highest; Keep then toasts and finishes.
		for (String path : activity.pictures.values())
			assertEquals(path.equals(highest), new File(path).exists());
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keepWithoutOnlySavePeakPicLeavesAll() throws Exception {
		// With only_save_peak_pic off, Keep deletes nothing.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("only_save_peak_pic", false).commit();
		ThrowActivity activity = thrownFaceUp();

		button(activity, "Keep").performClick();

		for (String path : activity.pictures.values())
			assertTrue(new File(path).exists());
	}

	@Test
	public void deleteRemovesEveryPicture() throws Exception {
		ThrowActivity activity = thrownFaceUp();

		button(activity, "Delete").performClick();

		for (String path : activity.pictures.values())
			assertFalse(new File(path).exists());
		assertEquals("Pictures deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noPictureOpensFailScreenThatATouchCloses() throws Exception {
		ThrowActivity activity = phone.start().get();
		// A face-down throw ends on the fail screen with nothing scanned; a touch on its image
		// closes it.
		phone.throwIt(Phone.FACE_DOWN, 1.0);

		Intent fail = shadowOf(activity).getNextStartedActivity();
		assertEquals(FailActivity.class.getName(), fail.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		ActivityController<FailActivity> controller = Robolectric.buildActivity(FailActivity.class, fail).setup();
		View image = controller.get().findViewById(R.id.imgFail);
		image.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void failScreenClosesWhenResumedAfterTouch() {
		ActivityController<FailActivity> controller = Robolectric.buildActivity(FailActivity.class).setup().pause();
		// failed is set by hand while paused, so resuming alone must close the screen.
		controller.get().failed = true;

		controller.resume();

		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void reportOffOpensHighestPictureInViewer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("report_on", false).commit();
		ThrowActivity activity = thrownFaceUp();

		// With the report off, the highest picture opens in a viewer as image/jpeg from its file
		// URI.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals(Uri.fromFile(new File(highestPicture(activity))), view.getData());
	}

	@Test
	public void correctionFactorIsClampedBlendedStoredAndReadOnNextStart() throws Exception {
		ActivityController<ThrowActivity> first = phone.start();
		// a long hang time measures a factor above 4.5
		phone.throwIt(Phone.FACE_DOWN, 4.0);
		// A factor above 4.5 is clamped to 4.5 and blended with the starting 1.5: 0.6 × 1.5 + 0.4
		// × 4.5 = 2.7, stored on pause and read at the next start.
		assertTrue(first.get().eventArgs[1] > 4.5);
		first.pause();
		assertEquals(0.6 * 1.5 + 0.4 * 4.5, PreferenceManager.getDefaultSharedPreferences(phone.app).getFloat("correctionFactor", 0), 1e-6);

		ActivityController<ThrowActivity> second = phone.start();
		assertEquals(2.7, second.get().correctionFactor, 1e-6);
		// a short one measures a factor below 1.5
		phone.throwIt(Phone.FACE_DOWN, 1.0);
		// Below 1.5 is raised to 1.5, giving 0.6 × 2.7 + 0.4 × 1.5 = 2.22.
		assertTrue(second.get().eventArgs[1] < 1.5);
		second.pause();
		assertEquals(0.6 * 2.7 + 0.4 * 1.5, PreferenceManager.getDefaultSharedPreferences(phone.app).getFloat("correctionFactor", 0), 1e-6);
	}

	@Test
	public void cameraDelayIsStoredAndReadOnNextStart() throws Exception {
		ActivityController<ThrowActivity> first = phone.start();
		phone.throwIt(Phone.FACE_UP, 1.0);
		first.pause();
		// The delay learned in one throw is stored on pause below the 200 ms default, and the next
		// throw's first picture comes after 0.9 × time to peak less that delay.
		long stored = PreferenceManager.getDefaultSharedPreferences(phone.app).getLong("cameraDelayMs", 200);
		assertTrue(stored < 200);

		ThrowActivity second = phone.start().get();
		phone.throwIt(Phone.FACE_UP, 1.0);
		double timeToPeakS = second.velocity / 9.81;
		assertTrue(pictureTimes(second).get(0) > 0.9 * timeToPeakS - stored / 1000.0);
	}

	@Test
	public void leavingReleasesCameraAndStopsDetectionAndComingBackCloses() throws Exception {
		ActivityController<ThrowActivity> controller = phone.start();
		ThrowActivity activity = controller.get();
		android.hardware.Camera camera = activity.mCamera;

		// Pausing releases the camera, stops preview and detection and unregisters both listeners;
		// resuming then finishes instead of reopening.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(phone.sm).getListeners().isEmpty());
		assertFalse(activity.mhIsStarted);

		controller.resume();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureIsDecodedScaledDownAndBoundsAreRead() throws Exception {
		File file = File.createTempFile("picture", ".jpg");
		// ImageIO writes a real 2048 × 1024 JPEG; decoding for 512 keeps the width at most 512 and
		// the 2:1 shape within 8, e.g. 512 × 256.
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", file);

		BitmapFactory.Options bounds = ResultView.getBounds(file.getPath());
		assertEquals(2048, bounds.outWidth);
		assertEquals(1024, bounds.outHeight);
		Bitmap bitmap = ResultView.getBitmapFromFile(file.getPath(), 512);
		assertTrue(bitmap.getWidth() <= 512);
		assertEquals(bitmap.getWidth() * 2, bitmap.getHeight() * 4, 8);
	}
}
