/*
 * Runs one face-up throw with a 1.0 s hang time, then prints either the next started activity's
 * intent or the result screen's leaf views in order.
 */
package ch.ethz.disco.throwapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, throws the phone once, lying face up, and prints what the
 * user then sees. Run it with: mvn -q test -Dtest=ThrowExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThrowExample {

	@Test
	public void throwThePhone() throws Exception {
		Phone phone = new Phone();
		ThrowActivity activity = phone.start().get();
		phone.throwIt(Phone.FACE_UP, 1.0);

		Intent next = shadowOf(activity).getNextStartedActivity();
		// If the app opened another screen, such as the viewer or the fail screen, only that
		// intent prints.
		if (next != null)
			System.out.println("Opened: " + next);
		else
			for (View view : Phone.shown(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))) {
				// Button is tested before TextView because a Button is a TextView; otherwise
				// labels would print without brackets.
				if (view instanceof Button)
					System.out.println("[" + ((Button) view).getText() + "]");
				else if (view instanceof TextView)
					System.out.println(((TextView) view).getText());
				else if (view instanceof ImageView) {
					// Prints the size of the bitmap the image view holds.
					BitmapDrawable picture = (BitmapDrawable) ((ImageView) view).getDrawable();
					System.out.println("(picture " + picture.getBitmap().getWidth() + "x" + picture.getBitmap().getHeight() + ")");
				}
			}
	}
}
