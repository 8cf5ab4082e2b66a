package com.mivorio.dev679836.app703262;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.stub.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the system does for the app under Robolectric: binds the screens to the running services,
 * runs the services they start, and serves the remote and live tracks from the stream stand-in.
 */
final class AppHost {
	final Application app;
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/** Every service intent pump() ran. */
	final List<Intent> ran = new ArrayList<Intent>();
	private int startId;
	/** Robolectric lists bound intents with the started ones; a bind runs no command. */
	private final Intent.FilterComparison bindOnly;

	AppHost(Application app) {
		this.app = app;
		// Robolectric's media player plays any source it is given, as a minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		bindOnly = new Intent.FilterComparison(cacheIntent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				service(AudioCacheService.class).onBind(cacheIntent));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/** The stand-in on the port the data arrays name, or null when another one already serves it. */
	static StreamServer startStandIn() throws IOException {
		try {
			StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, new File(StreamServer.DEFAULT_FOLDER),
					StreamServer.DEFAULT_MAX_LISTENERS);
			server.start();
			return server;
		} catch (BindException e) {
			return null; // another stand-in (the README's, a parallel run) serves the port
		}
	}

	/** A local server with no status page: every request is answered 404 and sets asked. */
	static HttpServer startNoStatusPage(AtomicBoolean asked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			asked.set(true);
		});
		server.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	Service service(Class<?> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) type).create().get();
			services.put(type, service);
		}
		return service;
	}

	/** Destroys every service it made, as the system does when the app goes: their receivers go with them. */
	void stop() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
	}

	/** Runs every service intent started so far, as the system would, until none is left. */
	List<Intent> pump() throws Exception {
		List<Intent> run = new ArrayList<Intent>();
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return run;
			}
			if (bindOnly.equals(new Intent.FilterComparison(next))) {
				continue;
			}
			run.add(next);
			ran.add(next);
			service(Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, ++startId);
		}
	}
}
