/*
 * Shows a full-screen, title-less screen with a single image. The first touch on that image sets
 * failed and closes the activity, and onResume closes any instance that has already been marked
 * failed.
 */
package ch.ethz.disco.throwapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class FailActivity extends Activity {
	private ImageView imgFail;
	boolean failed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView below, because Android
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fail);

		imgFail = (ImageView) findViewById(R.id.imgFail);

		imgFail.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				failed = true;
				finish();
				// Returning false leaves the touch event unconsumed, though the activity is
				// already finishing.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (failed)
			finish();
	}
}
