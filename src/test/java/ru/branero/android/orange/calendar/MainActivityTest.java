/*
 * Checks MainActivity under Robolectric from the log of native calls. The launch image shows until
 * the load task has run and then gives way to the surface. The assets end up in the files folder.
 * Destroying the activity ends with a call to destruct.
 */
package ru.branero.android.orange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void showsLaunchImageUntilLoadedThenSurface()
	{
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are collected here instead of run, so the launch image can be checked while
		// loading is still pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ImageView);

		// The load task runs by hand, and idling the main looper then runs what it posted back,
		// which swaps the surface in.
		tasks.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content.getChildAt(0) instanceof SurfaceViewEVI);
		// The whole list is compared, so construct with the absolute files path must be the only
		// native call so far.
		assertEquals(List.of("construct(" + activity.getFilesDir().getAbsolutePath() + ")"),
				SurfaceViewEVITest.nativeCalls());
	}

	@Test
	public void copiesAssetsIntoFilesFolder() throws Exception
	{
		// Launch.launch waits for the load task to end, so the copy already exists here.
		MainActivity activity = Launch.launch().get();
		File copy = new File(activity.getFilesDir(), "data/sample.txt");
		assertEquals("sample asset\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test
	public void destroyDestructsNativePart() throws Exception
	{
		ActivityController<MainActivity> controller = Launch.launch();
		controller.pause().stop().destroy();
		List<String> calls = SurfaceViewEVITest.nativeCalls();
		// Only the last call is checked: destruct must come after any call logged during pause and
		// stop.
		assertEquals("destruct()", calls.get(calls.size() - 1));
	}
}
