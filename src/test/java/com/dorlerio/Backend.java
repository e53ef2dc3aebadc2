/*
 * Runs a small HTTP server on the loopback interface at a free port that answers each request path
 * from the byte map and logs every path it is asked for, plus static helpers that drive
 * Robolectric around the app. serveStub fills the map from the files under stubs/backend and sets
 * the system property with the list address, so it must run before an activity starts. Tests swap
 * in a counted-up latch before launching to keep the list answer pending, then count it down.
 * launch, until and playInRealTime work on shared Robolectric state, so they act on whatever
 * application the current test runs.
 */
package com.dorlerio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.dorlerio.service.RadioService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** Test helper: a server on 127.0.0.1 serving the bytes put under each path, and waiting for other threads. */
public class Backend {

	/**
	 * The only path whose answer waits on hold.
	 */
	public static final String LIST = "/backend.app.php";

	/**
	 * Keyed by path without query, so a request for "/tone.wav?station=gold" is answered from
	 * "/tone.wav"; concurrent because the server's threads read it while the test thread edits it.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Every requested path in arrival order, 404s included; tests count list downloads in it.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The list's answer waits for this. */
	public volatile CountDownLatch hold = new CountDownLatch(0);
	private final HttpServer server;

	public Backend() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			if (path.equals(LIST)) {
				try {
					// Blocks the server's handler thread, never the test thread; the field is read
					// per request, so a latch set before launch applies to the next list request,
					// and the default count of zero passes at once.
					hold.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = files.get(path);
			// The type comes from the suffix alone: anything not ending in .html is labelled
			// audio/wav, whatever its bytes.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
			// A length of -1 tells HttpServer there is no body, so unknown paths get a bare 404.
			exchange.sendResponseHeaders((null == body) ? 404 : 200, (null == body) ? -1 : body.length);
			if (null != body) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves the stand-in backend's list and article, pointed at this server, and sets the app to it. */
	public Backend serveStub() throws IOException {
		for (String name : new String[] {LIST, "/article.html"}) {
			// Paths are read relative to the working directory; every fixed local base address in
			// the files is rewritten to this server's address and port so links in the list and
			// article lead back here.
			files.put(name, new String(Files.readAllBytes(Paths.get("stubs/backend" + name)), StandardCharsets.UTF_8)
					.replace("http://127.0.0.1:8787", url("")).getBytes(StandardCharsets.UTF_8));
		}
		System.setProperty("com.dorlerio.backend", url(LIST));
		return this;
	}

	/** Changes the served list. */
	public void edit(String from, String to) {
		// Throws if the list was never put; replaces every match, and a from string that is absent
		// leaves the list as it was.
		files.put(LIST, new String(files.get(LIST), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Launches the app as its host does and waits until the list and the lead article are in. */
	public static ActivityController<MainFragmentActivity> launch() {
		// Removing the key first makes the wait below see the value stored by this launch, not one
		// left by an earlier one.
		RuntimeEnvironment.getApplication().getSharedPreferences("comghanawebradio.pref", 0).edit().remove("articletitle").commit();
		ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		// Fails the test after ten seconds if the lead article title never arrives.
		until(() -> controller.get().getSharedPreferences("comghanawebradio.pref", 0).contains("articletitle"));
		return controller;
	}

	/** Lists RadioService as running, or not, as ActivityManager tells the app. */
	public static void serviceRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class);
		// An empty list makes every running-service check find nothing.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? List.of(info) : List.of());
	}

	public String url(String path) {
		// With "" this gives the bare base address that serveStub substitutes into the stub files.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** A WAV file of a tone: 16-bit PCM at the given rate and channels. */
	public static byte[] wav(int rate, int channels, int millis) {
		// Integer arithmetic: 22050 Hz, 2 channels, 10000 ms gives 220500 frames, times 2 is
		// 441000 samples and 882000 data bytes; rate times millis must stay within int range.
		int samples = rate * millis / 1000 * channels;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 44 header bytes plus data, minus
		// 8.
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1 is PCM; the byte rate is rate times channels times 2 bytes per sample.
		b.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(2 * rate * channels);
		b.putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
		for (int i = 0; i < samples; i++) {
			// i / channels is integer division, so every channel of a frame gets the same value;
			// the phase steps 0.2 radians per frame, about 702 Hz at 22050 Hz, at amplitude 8000.
			b.putShort((short) (8000 * Math.sin(i / channels * 0.2)));
		}
		return b.array();
	}

	/** Lets the main looper deliver what other threads post until the condition holds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Idles before each check so work posted by other threads runs, and sleeps 10 ms between
		// rounds to give those threads time.
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(10);
		}
	}

	/** The AudioTrack's PCM takes as long to play as on a device. */
	public static void playInRealTime() {
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> pause(
				pcm.length * 1000L / (2L * format.getChannelCount() * format.getSampleRate())));
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
