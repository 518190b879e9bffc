/*
 * Shows the raw launch image stretched and center-cropped over the whole window. It then runs the
 * inherited copyAssets on a background thread, and calls the inherited createSurface once that
 * work finishes.
 */
package ru.branero.android.orange.calendar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MainActivity extends ActivityEVI
{
	ImageView m_ImageView;
	LoadTask m_LoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.raw.launch);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		m_LoadTask = new LoadTask();
		m_LoadTask.execute();
	}

	private class LoadTask extends AsyncTask<Void, Integer, Boolean>
	{
		public LoadTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			copyAssets();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aResult)
		{
			// onPostExecute runs on the UI thread, so createSurface is never reached before
			// copyAssets has returned.
			createSurface();
		}
	}

}
