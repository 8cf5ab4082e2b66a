/*
 * Runs SetRingtoneService's onHandleIntent directly with an asset-based AudioItem, then checks
 * three things: what the service broadcasts locally, the row it inserts through a fake media
 * provider, and the file it writes. setUp registers that provider under both "media" and
 * "0@media", and records every RINGTONE_SET or ERROR action in arrival order. setSound runs the
 * service on the test thread and then drains the main looper, so its broadcasts are in the list
 * before any assertion reads it. Both tests read broadcasts by position, so each setSound call is
 * expected to add exactly one.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** A MediaStore stand-in: keeps inserted rows and answers their MIME type. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Inserted rows keyed by the id handed back in the returned uri; the tests read them
		 * directly to inspect what the service stored.
		 */
		final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids run 1, 2, 3 in insertion order; nothing is ever removed, so size plus one never
			// repeats an id.
			long id = rows.size() + 1;
			// Stores a copy, so later changes by the caller to its ContentValues leave the stored
			// row as it was.
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public String getType(Uri uri) {
			// Looks the row up by the uri's trailing id, so ".../3" answers the MIME type stored
			// in row 3, and an unknown id answers null.
			ContentValues row = rows.get(ContentUris.parseId(uri));
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<String>();
	private MediaProvider media;

	@Before
	public void setUp() {
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		// setActualDefaultRingtoneUri asks the type of the uri with the user id in its authority.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver only keeps the action name, which is all the tests compare.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void setSound(String folder, String uri, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		// "Chime" is the title later expected in the row's TITLE column.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Chime", null, uri, AudioItem.Type.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// Calling onHandleIntent directly makes the whole job finish before this line returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts out through a main-looper handler, so without
		// this idle the list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Copies until read returns -1 (end of stream), then closes the stream.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void eachTypeIsSetFromAnAsset() throws IOException {
		// Parallel arrays: index i pairs a ringtone type with its public directory and its
		// MediaStore flag column.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		byte[] asset = read(context.getAssets().open("audio/chime.wav"));
		for (int i = 0; i < types.length; i++) {
			// The test expects folder "audio" and name "chime.wav" to reach the same asset whose
			// bytes were read above.
			setSound("audio", "chime.wav", types[i]);
			// Call i adds the i-th broadcast, so an extra broadcast on any call would shift every
			// later index.
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));

			// The default uri for the type ends in the id of the row the service inserted.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			ContentValues row = media.rows.get(ContentUris.parseId(sound));
			String path = row.getAsString(MediaStore.MediaColumns.DATA);
			assertEquals(Environment.getExternalStoragePublicDirectory(directories[i]) + "/chime.wav", path);
			assertArrayEquals(asset, read(new FileInputStream(path)));
			assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
			for (int j = 0; j < flags.length; j++) {
				// Only the current type's flag is true: for i = 1 (notification), IS_RINGTONE is
				// false, IS_NOTIFICATION is true and IS_ALARM is false.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
		}
	}

	@Test
	public void aMissingAssetGivesError() {
		// With no folder and a path to an asset that does not exist, the service must broadcast
		// ERROR once and insert no row.
		setSound(null, "audio/missing.wav", RingtoneManager.TYPE_ALARM);
		assertEquals(1, broadcasts.size());
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		assertTrue(media.rows.isEmpty());
	}
}
