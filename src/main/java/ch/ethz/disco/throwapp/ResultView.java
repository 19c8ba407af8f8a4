/*
 * Builds a vertical result screen on the app background: an optional downscaled picture, a
 * Keep/Delete button row that appears only when a picture path is given, then one small centred
 * line for each status log entry. The buttons call back into the owning ThrowActivity. The static
 * helpers first read only an image's bounds, choose a sample factor from them, then decode,
 * retrying with a garbage-collection nudge when decoding throws.
 */
package ch.ethz.disco.throwapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultView extends LinearLayout {
	public static final String TAG = ResultView.class.getSimpleName();

	private ThrowActivity activity;

	public ResultView(ThrowActivity activity, ArrayList<String> statusLog,
			String imagePath) {
		super(activity);

		this.activity = activity;

		/*
		 * Set background ------------------------------------------------------
		 */
		setBackgroundResource(R.drawable.bg);

		/*
		 * Set Layout ----------------------------------------------------------
		 */
		setOrientation(VERTICAL);

		// addView order sets the vertical order: picture first, then buttons, then the log lines.
		tryToSetImage(activity, imagePath);

		addButtons(activity, imagePath);

		// Each entry becomes its own TextView. An empty list adds none, and a null list throws a
		// NullPointerException in the for-each.
		for (String line : statusLog) {
			TextView t = new TextView(activity);
			t.setText(line);
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			t.setTextColor(0xffe5e5e5);
			t.setGravity(Gravity.CENTER);
			addView(t);
		}
	}

	private void addButtons(ThrowActivity activity, String imagePath) {
		LinearLayout lin = new LinearLayout(activity);
		lin.setPadding(10, 0, 10, 10);
		LayoutParams vp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lin.setLayoutParams(vp);
		lin.setOrientation(LinearLayout.HORIZONTAL);
		lin.setGravity(Gravity.CENTER);

		if (imagePath != null) { // No buttons if no picture was taken
			Button okButton = new Button(activity);
			okButton.setBackgroundColor(0xffe5e5e5);
			okButton.setTextColor(0xff325300);
			okButton.setText(activity.getString(R.string.keep));
			okButton.setGravity(Gravity.CENTER);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ResultView.this.activity.keepButtonClicked();
				}

			});

			Button delButton = new Button(activity);
			delButton.setText(activity.getString(R.string.delete));
			delButton.setBackgroundColor(0xffe5e5e5);
			delButton.setTextColor(0xff325300);
			delButton.setGravity(Gravity.CENTER);
			delButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ResultView.this.activity.deleteButtonClicked();
				}

			});

			lin.addView(okButton);

			// A blank-text view is used as a spacer between the two buttons.
			TextView t = new TextView(activity);
			t.setText("      ");
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			t.setTextColor(0xff325300);
			t.setGravity(Gravity.CENTER);
			lin.addView(t);

			lin.addView(delButton);

			addView(lin);
		}
	}

	private void tryToSetImage(Context context, String imagePath) {
		Bitmap bitmap = null;
		if (imagePath != null) {
			// 512 is the longest edge to aim for. If decoding yields null, no image view is added,
			// and the screen just starts with the buttons or the log.
			bitmap = getBitmapFromFile(imagePath, 512);
		}
		if (bitmap != null) {
			// Create a new container
			ImageView image = new ImageView(context);
			LayoutParams vp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
	
			image.setPadding(10, 10, 10, 10);
			
			image.setLayoutParams(vp);
			image.setImageBitmap(bitmap);
			addView(image);
		}

	}

	public static Bitmap getBitmapFromFile(String path, int maxSize) {
		Bitmap bitmap = null;
		// With maxSize 512, dummySize starts at 65536 and is capped at 1048576. After the fifth
		// exception it doubles to 2097152 and the loop ends, so the count limit of 10 only applies
		// when decodeFile returns null without throwing, since dummySize does not grow in that
		// case.
		int dummySize = (maxSize * maxSize) / 4;

		int count = 0;

		while (count < 10 && bitmap == null && dummySize <= maxSize * maxSize * 4) {
			count++;
			try {
				// The bounds are read again from the file on every attempt.
				int sampleFactor = getSampleFactor(path, maxSize);
				BitmapFactory.Options resample = new BitmapFactory.Options();
				resample.inSampleSize = sampleFactor;
				bitmap = BitmapFactory.decodeFile(path, resample);
			} catch (Throwable e) {
				// Allocate and release a growing block to push the garbage
				// collector before retrying
				int[] dummyArray = new int[dummySize];
				if (dummyArray != null) {
					dummyArray = null;
					System.gc();
				}
				dummySize *= 2;
			}
		}

		return bitmap;
	}

	private static int getSampleFactor(String path, int maxSize) {
		BitmapFactory.Options bounds = getBounds(path);
		return getSampleFactor(maxSize, bounds);
	}

	private static int getSampleFactor(int maxSize, BitmapFactory.Options bounds) {
		int sampleFactor = 1;
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		if (width > height) {
			if (width > maxSize) {
				// For example, a 2000-wide landscape image with maxSize 512 gives 2000/512 + 1 =
				// 4. A square image goes to the height branch, and an image no larger than maxSize
				// keeps a factor of 1.
				sampleFactor = (width / maxSize) + 1;
			}
		} else {
			if (height > maxSize) {
				sampleFactor = (height / maxSize) + 1;
			}
		}
		return sampleFactor;
	}

	public static BitmapFactory.Options getBounds(byte[] byteArray) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder allocates no pixels and only fills in outWidth
		// and outHeight.
		o.inJustDecodeBounds = true;

		// A null byteArray throws here when its length is read.
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, o);

		return o;
	}

	public static BitmapFactory.Options getBounds(Resources res, int resourceId) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(res, resourceId, o);

		return o;
	}

	public static BitmapFactory.Options getBounds(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, o);

		return o;
	}
}
