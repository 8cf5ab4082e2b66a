/*
 * Runs one test per screen from ScreensTest.manifestScreens(true), opening the screen the way a
 * user does, by clicking its title on the home screen. Before each run a StreamServer and a server
 * with no status page are started, and a ProxySelector sends every request for localhost on
 * StreamServer.DEFAULT_PORT to whichever server `port` names at that moment. Resources are looked
 * up by the screen name plus a suffix, and the types, titles and files arrays line up by row
 * index. Work finishing off the test thread is awaited by polling in waitFor, which pumps the host
 * between checks. close undoes setup in reverse: activity, host, proxy, servers, then DataSource.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.stub.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screens that offer track info alone, opened from the home screen: each lists its tracks,
 * and a row's context menu shows the info of an asset, a remote file and the live stream, through
 * the screen's own helper set.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreensTest.PlatformManagedDialogs.class)
public class TrackInfoScreensTest {
	/**
	 * Each parameter array carries the screen name, which the constructor receives and which also
	 * names the run.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws IOException {
		return ScreensTest.manifestScreens(true);
	}

	private static final String P = "com.mivorio.dev679836.app703262.";
	private final String screen;
	private Application app;
	private AppHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private ListView list;
	/**
	 * Track type of each row, such as "asset", "remote" or "stream", in the same order as the
	 * screen's titles and files arrays.
	 */
	private List<String> types;
	/** Where the requests for localhost:8765 go: the stand-in, or a server with no status page. */
	private int port;
	private StreamServer server;
	private HttpServer noStatusPage;
	/**
	 * The default selector found at setup, put back in close so other tests connect directly.
	 */
	private ProxySelector proxySelector;
	/**
	 * Handed to the server with no status page; the test waits for it to become true before
	 * checking the progress dialog.
	 */
	private final AtomicBoolean asked = new AtomicBoolean();

	public TrackInfoScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void openFromTheHomeScreen() throws Exception {
		server = new StreamServer(0, new File(StreamServer.DEFAULT_FOLDER), StreamServer.DEFAULT_MAX_LISTENERS);
		server.start();
		// The proxy reads this field on every request, so later assignments redirect requests that
		// come after them.
		port = server.getPort();
		noStatusPage = AppHost.startNoStatusPage(asked);
		proxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("localhost".equals(uri.getHost()) && uri.getPort() == StreamServer.DEFAULT_PORT
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(app);
		// The list is full once it holds one row per entry here.
		types = Arrays.asList(app.getResources().getStringArray(id("_track_types", "array")));

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView screens = ScreensTest.find(home.getWindow().getDecorView(), ListView.class);
		int position = 0;
		// Steps through the home list until an item equals this screen's title, so the title must
		// be present.
		while (!app.getString(id("_activity_title", "string")).equals(screens.getItemAtPosition(position))) {
			position++;
		}
		screens.performItemClick(null, position, position);
		Intent opened = shadowOf(home).getNextStartedActivity();
		// Builds the activity class named by the intent the click started, passing that same
		// intent.
		controller = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
		activity = controller.get();
		list = activity.findViewById(android.R.id.list);
		// The rows arrive after setup returns, so the test polls for them instead of reading the
		// list at once.
		waitFor("the list", () -> list.getCount() == types.size());
	}

	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		// LocalBroadcastManager outlives a test: the services' receivers go with it.
		host.stop();
		ProxySelector.setDefault(proxySelector);
		server.stop();
		noStatusPage.stop(0);
		DataSource.reset();
	}

	@Test
	public void listsItsTracksAndShowsTheirInfo() throws Exception {
		String[] titles = app.getResources().getStringArray(id("_track_titles", "array"));
		String[] files = app.getResources().getStringArray(id("_track_files", "array"));
		String[] descriptions = app.getResources().getStringArray(id("_track_descriptions", "array"));
		// Lays the list out on each pass, because getChildAt only returns rows that layout has
		// created.
		for (int i = 0; i < titles.length; i++) {
			ScreensTest.layout(activity);
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}

		// An asset: the tags its own bytes carry (Robolectric's retriever answers what is registered).
		int asset = types.indexOf("asset");
		Map<Integer, String> tags = new HashMap<Integer, String>();
		try (InputStream in = app.getAssets().open(files[asset])) {
			TrackInfoTest.readInfoTags(in, tags);
		}
		// Keys file descriptors by offset alone, so the source registered below matches the one
		// the screen builds from its own descriptor for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor descriptor = app.getAssets().openFd(files[asset]);
		for (Map.Entry<Integer, String> tag : tags.entrySet()) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength()), tag.getKey(), tag.getValue());
		}
		descriptor.close();
		Dialog info = trackInfo(asset, titles);
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), text(info, R.id.artist_text));
		ScreensTest.ok(info);

		int remote = types.indexOf("remote");
		// Registered with an empty header map, which must match the source the screen's retriever
		// asks for.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[remote], new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		info = trackInfo(remote, titles);
		assertEquals("Remote Artist", text(info, R.id.artist_text));
		ScreensTest.ok(info);

		int stream = types.indexOf("stream");
		info = trackInfo(stream, titles);
		// The live stream's info comes from the StreamServer, reached through the proxy.
		assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		ScreensTest.ok(info);

		// A stream whose status page can't be had: the helpers keep its URL, the progress stays
		// until cancelled, and the next ask shows the track alone without asking again.
		port = noStatusPage.getAddress().getPort();
		// Requests from here on reach the server with no status page.
		rowMenu(stream);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the failed status page", asked::get);
		// Gives any late handling of the failed request time to run before the progress dialog is
		// checked.
		Thread.sleep(200);
		host.pump();
		assertTrue(progress.isShowing());
		progress.cancel();
		info = trackInfo(stream, titles);
		// The cached stream entry leaves the stream view hidden instead of starting another status
		// request.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Opens a row's context menu as a long press does, and picks track info. */
	private void rowMenu(int position) throws Exception {
		// Lays the list out first so the row at this position exists as a child view.
		ScreensTest.layout(activity);
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Track info is expected as the menu's first entry, which is the one clicked next.
		assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getItemAtPosition(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		host.pump();
	}

	private Dialog trackInfo(int position, String[] titles) throws Exception {
		rowMenu(position);
		// Polls until the latest dialog is showing and holds a title view, which tells the info
		// dialog apart from the menu and the progress dialog.
		waitFor("the track info of row " + position, () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		Dialog info = ShadowDialog.getLatestDialog();
		// Only the start is compared, because the title text may carry more after the row's title.
		assertTrue(text(info, R.id.title_text).startsWith(titles[position]));
		return info;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int id(String suffix, String type) {
		// Resource names are the screen name followed by the suffix; a missing resource gives 0.
		return app.getResources().getIdentifier(screen + suffix, type, app.getPackageName());
	}

	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Allows 20 seconds; each pass fails once the deadline is past, otherwise pumps the host
		// and sleeps 10 ms. A condition already true on the first call returns without pumping.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			host.pump();
			Thread.sleep(10);
		}
	}
}
