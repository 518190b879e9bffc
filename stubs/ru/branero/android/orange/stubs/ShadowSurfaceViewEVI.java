/*
 * Replaces the native methods of SurfaceViewEVI shown here with ones that only log their call and
 * arguments under one tag. Nothing reaches a native library or renders.
 */
package ru.branero.android.orange.stubs;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.branero.android.orange.calendar.SurfaceViewEVI;

/**
 * A plain stand-in for the native renderer library orange_calendar, which can't be had here: each
 * native method of SurfaceViewEVI logs its call and arguments under one tag and renders nothing.
 */
@Implements(SurfaceViewEVI.class)
public class ShadowSurfaceViewEVI extends ShadowSurfaceView
{
	public static final String TAG = "orange_calendar";

	@Implementation
	protected void construct(String aFilesDir)
	{
		Log.i(TAG, "construct(" + aFilesDir + ")");
	}

	@Implementation
	protected void destruct()
	{
		Log.i(TAG, "destruct()");
	}

	@Implementation
	protected void setSurface(Surface aSurface)
	{
		Log.i(TAG, "setSurface(" + aSurface + ")");
	}

	@Implementation
	protected void stop()
	{
		Log.i(TAG, "stop()");
	}

	@Implementation
	protected void start()
	{
		Log.i(TAG, "start()");
	}

	@Implementation
	protected void addTouchPoint(int anId, int aState, float aX, float aY)
	{
		Log.i(TAG, "addTouchPoint(" + anId + ", " + aState + ", " + aX + ", " + aY + ")");
	}

	@Implementation
	protected void touchBegan(int anId, int aState, float aX, float aY, double aTime)
	{
		Log.i(TAG, "touchBegan(" + anId + ", " + aState + ", " + aX + ", " + aY + ", " + aTime + ")");
	}

	@Implementation
	protected void touchMoved(int anId, int aState, float aX, float aY)
	{
		Log.i(TAG, "touchMoved(" + anId + ", " + aState + ", " + aX + ", " + aY + ")");
	}

	@Implementation
	protected void touchEnded(int anId, int aState, float aX, float aY, int aTapCount,
			double aTime)
	{
		Log.i(TAG, "touchEnded(" + anId + ", " + aState + ", " + aX + ", " + aY + ", " + aTapCount
				+ ", " + aTime + ")");
	}

	@Implementation
	protected void cameraFrameAvailable(byte[] aData)
	{
		Log.i(TAG, "cameraFrameAvailable(" + aData.length + " bytes)");
	}

	@Implementation
	protected void setupCamera(int aSensorWidth, int aSensorHeight, double aScaleX,
			double aScaleY)
	{
		Log.i(TAG, "setupCamera(" + aSensorWidth + ", " + aSensorHeight + ", " + aScaleX + ", "
				+ aScaleY + ")");
	}
}
