/*
 * Shows a camera's live picture in the SurfaceView only while both a camera and a surface exist.
 * setCamera and surfaceCreated both call startPreview, which returns early until the other half
 * has arrived, so the two may come in either order. surfaceDestroyed clears hasSurface and stops
 * the preview.
 */
package ch.ethz.disco.throwapp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Camera preview. Its SurfaceView shows the camera's picture while there is both a camera and a
 * surface; the background colour stays around the surface and does not cover it.
 */
public class Preview extends FrameLayout implements SurfaceHolder.Callback {
	static final String TAG = "Preview";
	SurfaceView surfaceView;
	Camera camera;
	boolean hasSurface = false;

	public Preview(Context context) {
		super(context);
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		// The old camera's preview is stopped before the swap, but that camera is not released
		// here; passing null just stops it.
		if (this.camera != null)
			this.camera.stopPreview();
		this.camera = camera;
		startPreview();
	}

	private void startPreview() {
		if (camera == null || !hasSurface)
			return;
		// setPreviewDisplay must precede startPreview; if it throws, the error is logged and the
		// preview stays off.
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Preview display could not be set", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (camera != null)
			camera.stopPreview();
	}
}
