/*
 * Drives SurfaceViewEVI through its camera, touch, browser and surface callbacks under
 * Robolectric. Each test sets up the camera's reported sizes and focus modes, then launches the
 * app and sizes its surface through Launch. It then reads the native part's logged calls back as
 * strings. The static camera and activity carry state between the steps of a test, so launch
 * resets the camera first.
 */
package ru.branero.android.orange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import ru.branero.android.orange.stubs.ShadowSurfaceViewEVI;

@RunWith(RobolectricTestRunner.class)
public class SurfaceViewEVITest
{
	/**
	 * Every logged line under the stub's tag is one native call, in call order.
	 */
	static List<String> nativeCalls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowSurfaceViewEVI.TAG))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Set by launch so that tests can reach the activity's surface view.
	 */
	private static MainActivity m_Activity;

	/** Launches the app with the camera set up as given and its surface changed to aWidth x aHeight. */
	private static FakeSurfaceHolder launch(String aPreviewSizes, String aFocusModes, int aWidth,
			int aHeight) throws Exception
	{
		// The camera is static: a new process starts with none open.
		SurfaceViewEVI.m_Camera = null;
		Launch.setUpCamera(aPreviewSizes, aFocusModes);
		m_Activity = Launch.launch().get();
		return Launch.createSurface(m_Activity, aWidth, aHeight);
	}

	/**
	 * Gives the latest call whose text starts with aPrefix, or null if there is none.
	 */
	private static String lastCall(String aPrefix)
	{
		String result = null;
		for (String call : nativeCalls())
			if (call.startsWith(aPrefix)) result = call;
		return result;
	}

	@Test
	public void landscapeSurfaceSetsCameraUpAndStarts() throws Exception
	{
		// The surface is exactly 1280x720 and continuous-video is offered, so the test expects
		// both to be chosen.
		launch("1920x1080,1280x720,640x480", "auto,continuous-video", 1280, 720);
		Camera.Parameters parameters = SurfaceViewEVI.m_Camera.getParameters();
		assertEquals(1280, parameters.getPreviewSize().width);
		assertEquals("continuous-video", parameters.getFocusMode());
		String setup = lastCall("setupCamera");
		assertTrue(setup, setup.startsWith("setupCamera(1280, 720, 0.86602540378"));
		assertTrue(setup, setup.contains(", 1.53960071783"));
		List<String> calls = nativeCalls();
		// start must be the very last native call, after setupCamera.
		assertEquals("start()", calls.get(calls.size() - 1));
	}

	@Test
	public void cameraSetUpBranches() throws Exception
	{
		// A portrait surface of 720x1280 must leave the camera unopened and start nothing.
		launch("1920x1080,1280x720,640x480", "auto,continuous-video", 720, 1280);
		assertNull(SurfaceViewEVI.m_Camera);
		assertNull(lastCall("start"));

		// The only offered size is 1920x1080, yet the preview ends narrower than that. setupCamera
		// must then get the preview size the camera actually has.
		launch("1920x1080", "auto", 1280, 720);
		Camera.Size own = SurfaceViewEVI.m_Camera.getParameters().getPreviewSize();
		assertTrue(own.width < 1920);
		assertTrue(lastCall("setupCamera").startsWith("setupCamera(" + own.width + ", " + own.height + ","));

		// Without continuous-video among the modes, the focus mode stays auto.
		launch("1920x1080,640x480", "auto", 1280, 720);
		assertEquals("auto", SurfaceViewEVI.m_Camera.getParameters().getFocusMode());
	}

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera
	{
		@Implementation
		protected static Camera open()
		{
			// This is thrown on every open, so the app gets no camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void busyCameraStartsNothing() throws Exception
	{
		// This reset is needed because the other tests leave the static camera set.
		SurfaceViewEVI.m_Camera = null;
		Launch.createSurface(Launch.launch().get(), 1280, 720);
		assertNull(SurfaceViewEVI.m_Camera);
		assertNull(lastCall("start"));
	}

	private static MotionEvent event(int anAction, long aTime, float... aPoints)
	{
		// aPoints holds x, y pairs, and each pointer's id is its index. For example, (10, 20, 30,
		// 40) makes pointer 0 at 10,20 and pointer 1 at 30,40.
		int count = aPoints.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = aPoints[2 * i];
			coords[i].y = aPoints[2 * i + 1];
		}
		// The down time is fixed at 1000 ms, and aTime is the event time.
		return MotionEvent.obtain(1000, aTime, anAction, count, properties, coords, 0, 0, 1, 1, 0,
				0, 0, 0);
	}

	@Test
	public void touchesReachNativePart() throws Exception
	{
		launch("1280x720", "auto", 1280, 720);
		SurfaceViewEVI view = m_Activity.m_SurfaceView;
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1000, 10, 20));
		// The time reaches the native part in seconds, so 1000 ms becomes 1.0. State 1 marks a
		// begin.
		assertEquals("touchBegan(0, 1, 10.0, 20.0, 1.0)", lastCall("touch"));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 1050, 10, 20));
		// The up at 1050 ms gives 1.05 with tap count 1, and a single tap requests no autofocus.
		assertEquals("touchEnded(0, 4, 10.0, 20.0, 1, 1.05)", lastCall("touch"));
		assertFalse(shadowOf(SurfaceViewEVI.m_Camera).hasRequestedAutoFocus());

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1150, 10, 20));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 1200, 10, 20));
		// A second tap 100 ms after the first raises the tap count to 2, and that double tap
		// requests autofocus.
		assertEquals("touchEnded(0, 4, 10.0, 20.0, 2, 1.2)", lastCall("touch"));
		assertTrue(shadowOf(SurfaceViewEVI.m_Camera).hasRequestedAutoFocus());

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 2000, 10, 20));
		// The pointer index 1 sits above ACTION_POINTER_INDEX_SHIFT, so the begin is for pointer 1
		// at 30,40.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2000, 10, 20, 30, 40));
		assertEquals("touchBegan(1, 1, 30.0, 40.0, 2.0)", lastCall("touch"));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2000, 12, 22, 30, 40));
		List<String> calls = nativeCalls();
		// A move reports pointer 0 as moved with state 2. Pointer 1 follows through addTouchPoint
		// with state 0.
		assertEquals(List.of("touchMoved(0, 2, 12.0, 22.0)", "addTouchPoint(1, 0, 30.0, 40.0)"),
				calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void cameraFramesFollowPauseAndResume() throws Exception
	{
		launch("1280x720", "auto", 1280, 720);
		m_Activity.m_SurfaceView.startCamera(1);
		shadowOf(SurfaceViewEVI.m_Camera).invokePreviewCallback(new byte[16]);
		// Each 16-byte preview frame is passed on while the camera runs.
		assertEquals(1, Collections.frequency(nativeCalls(), "cameraFrameAvailable(16 bytes)"));
		m_Activity.m_SurfaceView.pauseCamera();
		shadowOf(SurfaceViewEVI.m_Camera).invokePreviewCallback(new byte[16]);
		// While paused, frames are dropped, so the count stays at 1.
		assertEquals(1, Collections.frequency(nativeCalls(), "cameraFrameAvailable(16 bytes)"));
		m_Activity.m_SurfaceView.resumeCamera();
		shadowOf(SurfaceViewEVI.m_Camera).invokePreviewCallback(new byte[16]);
		assertEquals(2, Collections.frequency(nativeCalls(), "cameraFrameAvailable(16 bytes)"));
	}

	@Test
	public void openInBrowserStartsViewActivity() throws Exception
	{
		launch("1280x720", "auto", 1280, 720);
		// The URL must arrive unchanged as the data of an ACTION_VIEW intent.
		m_Activity.m_SurfaceView.openInBrowser("http://localhost/calendar");
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/calendar", intent.getDataString());
	}

	@Test
	public void surfaceDestroyedStopsAndReleasesCamera() throws Exception
	{
		FakeSurfaceHolder holder = launch("1280x720", "auto", 1280, 720);
		Camera camera = SurfaceViewEVI.m_Camera;
		Launch.destroySurface(holder);
		// The prefix "st" matches both start and stop, so stop must come after start.
		assertEquals("stop()", lastCall("st"));
		assertTrue(shadowOf(camera).isReleased());
		// The camera is released and the static field is cleared, so a later surface opens a fresh
		// one.
		assertNull(SurfaceViewEVI.m_Camera);
	}
}
