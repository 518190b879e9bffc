/*
 * Connects a SurfaceView, the device camera and touch input to the native library orange_calendar.
 * The constructor builds the native part with the app's files directory, and surfaceCreated passes
 * it the drawing Surface. surfaceChanged runs only for a landscape surface: it opens the camera,
 * picks a preview size and focus mode, sends the size and relative focal lengths to setupCamera,
 * then calls start. startCamera needs that opened camera. Preview frames go to
 * cameraFrameAvailable. surfaceDestroyed stops native work and releases the camera.
 * onActivityDestroy destroys the native part.
 */
package ru.branero.android.orange.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class SurfaceViewEVI extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "SurfaceViewEVI";
	/**
	 * State codes passed to the native touch calls. sendEvent uses UNKNOWN for pointers other than
	 * the acting one, and BEGAN, MOVED or ENDED for the acting one.
	 */
	private static final int OSG_TOUCH_UNKNOWN = 0;
	private static final int OSG_TOUCH_BEGAN = 1;
	private static final int OSG_TOUCH_MOVED = 2;
	private static final int OSG_TOUCH_STATIONERY = 3;
	private static final int OSG_TOUCH_ENDED = 4;

	/**
	 * Tap gestures reach sendEvent with tap count 1 or 2. onDoubleTapEvent fires for each event
	 * inside a double tap, so each of them is sent with count 2.
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onSingleTapUp(MotionEvent aEvent)
		{
			return sendEvent(aEvent, 1);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent aEvent)
		{
			// m_Camera is null until surfaceChanged opens it and after surfaceDestroyed releases
			// it, so focusing is skipped then.
			if (m_Camera != null)
			{
				m_Camera.autoFocus(new Camera.AutoFocusCallback()
				{

					public void onAutoFocus(boolean aSuccess, Camera aCamera)
					{
						Log.i(TAG, "Camera focused.");
					}
				});
			}
			return sendEvent(aEvent, 2);
		}

	}

	public SurfaceViewEVI(Context aContext)
	{
		super(aContext);
		Log.i(TAG, "constructing...");
		getHolder().addCallback(this);
		m_FilesDir = aContext.getFilesDir().getAbsolutePath();
		m_GestureDetector = new GestureDetector(aContext, new GestureListener());
		Log.i(TAG, "Constructing native part...");
		// The static block has already loaded the library, so this native call can run.
		construct(m_FilesDir);
		Log.i(TAG, "Native part constructed!");
		Log.i(TAG, "constructed!");
	}

	/**
	 * Requires m_Camera, which surfaceChanged opens; the texture ID names an OpenGL texture. If
	 * attaching the texture fails, no frame callback is installed and no preview starts.
	 */
	public void startCamera(int aCameraTextureID)
	{
		m_CameraSurfaceTexture = new SurfaceTexture(aCameraTextureID);
		try
		{
			m_Camera.setPreviewTexture(m_CameraSurfaceTexture);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to set camera preview texture!", e);
			return;
		}
		m_Camera.setPreviewCallback(new Camera.PreviewCallback()
		{

			@Override
			public void onPreviewFrame(byte[] aData, Camera aCamera)
			{
				cameraFrameAvailable(aData);
			}
		});
		m_Camera.startPreview();
	}

	/**
	 * Only detaches the frame callback, so the preview keeps running while no frames reach native
	 * code; resumeCamera installs a new one.
	 */
	public void pauseCamera()
	{
		if (m_Camera != null) m_Camera.setPreviewCallback(null);
	}

	public void resumeCamera()
	{
		if (m_Camera != null)
			m_Camera.setPreviewCallback(new Camera.PreviewCallback()
			{

				@Override
				public void onPreviewFrame(byte[] aData, Camera aCamera)
				{
					cameraFrameAvailable(aData);
				}
			});
	}

	public void cameraUpdateTexImage()
	{
		// updateTexImage must be called on the thread whose GL context owns the texture; it is
		// skipped before startCamera or after release.
		if (m_CameraSurfaceTexture != null) m_CameraSurfaceTexture.updateTexImage();
	}

	public void openInBrowser(String aLink)
	{
		Log.i(TAG, "Opening link in external browser...");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(aLink));
		getContext().startActivity(browserIntent);
	}

	/**
	 * Returns the supported size with the largest area that fits within both limits, or null.
	 * Example for 1280x720 with 1920x1080, 1280x720 and 640x480 offered: the first is too large,
	 * and 921600 beats 307200, giving 1280x720. Ties keep the earlier size.
	 */
	private Camera.Size getBestPreviewSize(int aWidth, int aHeight,
			Camera.Parameters aParameters)
	{
		Camera.Size result = null;
		for (Camera.Size size : aParameters.getSupportedPreviewSizes())
		{
			if (size.width <= aWidth && size.height <= aHeight)
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) result = size;
				}
			}
		}

		return result;
	}

	@Override
	public void surfaceCreated(SurfaceHolder aHolder)
	{
		Log.i(TAG, "onSurfaceCreated");
		setSurface(aHolder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aWidth,
			int aHeight)
	{
		Log.w(TAG, "onSurfaceChanged");
		// A portrait surface is only logged: no camera is opened and native start is not called.
		if (aWidth < aHeight) Log.e(TAG, "Surface is not in landscape!!!");
		else
		{
			Log.i(TAG, "Opening camera...");
			try
			{
				// Throws RuntimeException when the camera is busy or unavailable; the method then
				// returns without calling setupCamera or start.
				m_Camera = Camera.open();
				Log.i(TAG, "Camera opened!");
			}
			catch (RuntimeException e)
			{
				Log.i(TAG, "Failed to open camera!");
				return;
			}
			Camera.Parameters cameraParams = m_Camera.getParameters();
			Camera.Size bestCameraSize = getBestPreviewSize(aWidth, aHeight,
					cameraParams);
			if (bestCameraSize != null)
				Log.w(TAG, String.format("Video camera size = [%d, %d]",
						bestCameraSize.width, bestCameraSize.height));
			// With no fitting size, the camera keeps its default preview size and focus mode.
			if (bestCameraSize != null)
			{
				cameraParams
						.setPreviewSize(bestCameraSize.width, bestCameraSize.height);

				List<String> focusSupportedModes = cameraParams.getSupportedFocusModes();
				for (String fm : focusSupportedModes)
					Log.e(TAG, "Supported focus mode: " + fm);
				// Prefers continuous video focus, then auto; otherwise the focus mode is left as
				// it was.
				if (focusSupportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				else if (focusSupportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				else Log.e(TAG, "Focus ContinuousAuto mode not supported.");

				m_Camera.setParameters(cameraParams);
			}
			// Parameters are read again, so the size the driver actually applied is what gets sent
			// on.
			cameraParams = m_Camera.getParameters();
			bestCameraSize = cameraParams.getPreviewSize();
			Log.w(TAG, String.format("REAL Video camera size = [%d, %d]",
					bestCameraSize.width, bestCameraSize.height));
			float f = cameraParams.getFocalLength();
			float fovX = cameraParams.getHorizontalViewAngle();
			float fovY = cameraParams.getVerticalViewAngle();
			// Focal length relative to the preview width (fx) and height (fy)
			double fx = 1.0f / (2.0f * Math.tan(0.5 * fovX * Math.PI / 180.0));
			double fy = bestCameraSize.width * fx / bestCameraSize.height;
			Log.w(TAG, String.format(
					"focusLength = %f; angleX = %f; angleY = %f; fx = %f; fy = %f", f,
					fovX, fovY, fx, fy));

			// setupCamera must precede start so native code knows the frame size and scale.
			setupCamera(bestCameraSize.width, bestCameraSize.height, fx, fy);
			start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder aHolder)
	{
		// Native work stops first. The callback is then removed before stopPreview so no frame
		// reaches native code afterward. Nulling the texture makes cameraUpdateTexImage skip it.
		stop();
		if (m_Camera != null)
		{
			Log.i(TAG, "stopPreview");
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			if (m_CameraSurfaceTexture != null) m_CameraSurfaceTexture.release();
			m_CameraSurfaceTexture = null;
			m_Camera.release();
			m_Camera = null;
			System.gc();
		}
	}

	public void onActivityDestroy()
	{
		Log.w(TAG, "onActivityDestroy");
		// Tears down what construct built; surfaceDestroyed does not do this.
		destruct();
		System.gc();
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent)
	{
		// When the listener's sendEvent runs, it returns true, so the detector reports the event
		// handled and it is not sent again with tap count 0.
		if (m_GestureDetector.onTouchEvent(aEvent)) return true;
		return sendEvent(aEvent, 0);
	}

	private boolean sendEvent(MotionEvent aEvent, int aTapCount)
	{
		int touch_id, action, n_points, pi, pi_action;
		double time_arrival;

		// getEventTime is in milliseconds, so the native side receives seconds: 1500 ms becomes
		// 1.5.
		time_arrival = 1.0e-3 * aEvent.getEventTime();
		n_points = aEvent.getPointerCount();
		action = aEvent.getActionMasked();
		// The acting pointer gets the began, moved or ended call. For ACTION_MOVE the index is 0,
		// since that action carries no pointer index.
		pi_action = aEvent.getActionIndex();
		touch_id = aEvent.getPointerId(pi_action);
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchBegan(touch_id, OSG_TOUCH_BEGAN,
						aEvent.getX(pi_action), aEvent.getY(pi_action),
						time_arrival);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEnded(touch_id, OSG_TOUCH_ENDED, aEvent
						.getX(pi_action), aEvent.getY(pi_action), aTapCount,
						time_arrival);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMoved(touch_id, OSG_TOUCH_MOVED, aEvent
						.getX(pi_action), aEvent.getY(pi_action));
				break;
			default:
				// Other actions, such as hover, reach no native call but are still reported as
				// consumed.
				return true;
		}

		// Every other pointer follows the acting call with state UNKNOWN, so native code sees the
		// full pointer set. Example: releasing one of two fingers sends touchEnded for it, then
		// addTouchPoint for the other.
		for (pi = 0; pi < n_points; pi++)
		{
			if (pi == pi_action) continue;

			addTouchPoint(aEvent.getPointerId(pi), OSG_TOUCH_UNKNOWN, aEvent
					.getX(pi), aEvent.getY(pi));
		}
		// Не "смотрим", чего нам понаверстали OpenSceneGraph.
		return true;
	}

	private native void construct(String aFilesDir);

	private native void destruct();

	private native void setSurface(Surface aSurface);

	private native void stop();

	private native void start();

	private native void addTouchPoint(int anId, int aState, float aX,
			float aY);

	private native void touchBegan(int anId, int aState, float aX, float aY,
			double aTime);

	private native void touchMoved(int anId, int aState, float aX, float aY);

	private native void touchEnded(int anId, int aState, float aX, float aY,
			int aTapCount, double aTime);

	private native void cameraFrameAvailable(byte[] aData);

	private native void setupCamera(int aSensorWidth, int aSensorHeight,
			double aScaleX, double aScaleY);

	/**
	 * Static, so one camera reference is shared by every instance of this view.
	 */
	static Camera m_Camera;
	SurfaceTexture m_CameraSurfaceTexture;
	String m_FilesDir;
	GestureDetector m_GestureDetector;

	/**
	 * Runs when the class loads, before any native method is called.
	 */
	static
	{
		System.loadLibrary("orange_calendar");
	}
}
