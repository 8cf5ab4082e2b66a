package com.mivorio.dev679836.app703262;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through MediaMetadataRetriever. Execute it with the asset's
 * descriptor (getAssets().openFd(path)); the task closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTask
{
	private final TrackInfoListener trackInfoListener;
	private final MetadataListener metadataListener;

	/** Reports the tags, or null when the asset cannot be read. */
	public AssetMetadataTask(TrackInfoListener listener)
	{
		this.trackInfoListener = listener;
		this.metadataListener = null;
	}

	/** Reports TrackInfo2.empty(): an asset has no stream status. The asset is not read. */
	public AssetMetadataTask(MetadataListener listener)
	{
		this.trackInfoListener = null;
		this.metadataListener = listener;
	}

	@Override
	protected Object doInBackground(Object... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors.length > 0 && descriptors[0] instanceof AssetFileDescriptor
				? (AssetFileDescriptor)descriptors[0] : null;
		if (descriptor == null) return null;
		try
		{
			if (trackInfoListener == null) return null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				return TrackInfo.read(retriever);
			}
			catch (RuntimeException e)
			{
				// not a media file the platform can read
				return null;
			}
			finally
			{
				release(retriever);
			}
		}
		finally
		{
			try
			{
				descriptor.close();
			}
			catch (Exception e)
			{
				// closing a read-only descriptor loses nothing
			}
		}
	}

	@Override
	protected void onPostExecute(Object info)
	{
		if (trackInfoListener != null)
			trackInfoListener.onTrackInfo((TrackInfo)info);
		if (metadataListener != null)
			metadataListener.onTrackInfo(TrackInfo2.empty());
	}
}
