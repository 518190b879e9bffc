package ru.branero.android.orange.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The start: plays the phone for the app under Robolectric. It gives the camera what a phone
 * reports, launches MainActivity, waits for its load task, gives the surface as the window would
 * (created, then changed to 1280x720 landscape), then ends as the system would (surface destroyed,
 * activity destroyed). The app's log goes to standard output. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	private static final String TAG = "Launch";

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		setUpCamera("1920x1080,1280x720,640x480", "auto,continuous-video");
		ActivityController<MainActivity> controller = launch();
		FakeSurfaceHolder holder = createSurface(controller.get(), 1280, 720);
		Log.i(TAG, "Camera focus mode = " + SurfaceViewEVI.m_Camera.getParameters().getFocusMode());
		destroySurface(holder);
		controller.pause().stop().destroy();
	}

	/** Sets Robolectric's camera up as a phone reports it, before the app opens it. */
	public static void setUpCamera(String aPreviewSizes, String aFocusModes)
	{
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("focal-length", "4.2");
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		parameters.set("preview-size-values", aPreviewSizes);
		parameters.set("focus-mode-values", aFocusModes);
		camera.setParameters(parameters);
		camera.release();
	}

	/** Launches MainActivity and waits for its load task to end. */
	public static ActivityController<MainActivity> launch() throws InterruptedException
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		executor.shutdown();
		executor.awaitTermination(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Creates the surface of the content's SurfaceViewEVI and changes it to the given size. */
	public static FakeSurfaceHolder createSurface(MainActivity anActivity, int aWidth, int aHeight)
	{
		FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(anActivity.m_SurfaceView))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, aWidth, aHeight);
		return holder;
	}

	public static void destroySurface(FakeSurfaceHolder aHolder)
	{
		for (SurfaceHolder.Callback callback : aHolder.getCallbacks())
			callback.surfaceDestroyed(aHolder);
	}
}
