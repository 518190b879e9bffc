package ru.branero.android.orange.calendar;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base activity: it copies the APK's assets into the files folder that the native part reads
 * from, and puts the native part's surface on screen.
 */
public class ActivityEVI extends Activity
{
	private static final String TAG = "ActivityEVI";

	SurfaceViewEVI m_SurfaceView;

	/**
	 * Copies every asset file into getFilesDir(), subfolders kept.
	 */
	public void copyAssets()
	{
		Log.i(TAG, "Copying assets...");
		try
		{
			copyAssets("");
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to copy assets!", e);
		}
		Log.i(TAG, "Assets copied!");
	}

	private void copyAssets(String aPath) throws IOException
	{
		AssetManager assets = getAssets();
		for (String name : assets.list(aPath))
		{
			String path = aPath.isEmpty() ? name : aPath + "/" + name;
			InputStream in;
			try
			{
				in = assets.open(path);
			}
			catch (IOException e)
			{
				// A folder can't be opened: its files are listed and copied in turn.
				copyAssets(path);
				continue;
			}
			File file = new File(getFilesDir(), path);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		}
	}

	/**
	 * Puts the native part's surface on screen in place of the launch image.
	 */
	public void createSurface()
	{
		Log.i(TAG, "Creating surface...");
		m_SurfaceView = new SurfaceViewEVI(this);
		setContentView(m_SurfaceView);
	}

	@Override
	protected void onDestroy()
	{
		if (m_SurfaceView != null) m_SurfaceView.onActivityDestroy();
		super.onDestroy();
	}
}
