/*
 * Exercises the activity's NativeAudio through the page's "host" bridge and reads its players,
 * pool and id map (mMusic, mTeach, mSound, mSoundIds) through Robolectric shadows. Each test
 * builds a fresh activity and a local HTTP server on a free port, whose handler counts every
 * request in hits. Calls through host post their work to the main looper, so most checks follow
 * idle(). Work that finishes on another thread is polled with waitFor.
 */
package com.talneno.sysdk;

import static com.talneno.sysdk.PokemonActivityTest.host;
import static com.talneno.sysdk.PokemonActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music, teaching speech and effects as the page plays them through "host", from assets/res/ and
 * from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeAudioTest.ShadowAssetSoundPool.class)
public class NativeAudioTest {
	/** Robolectric leaves loading from a file descriptor to native code: this names the sample by its asset offset. */
	@Implements(SoundPool.class)
	public static class ShadowAssetSoundPool extends ShadowSoundPool {
		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// The key must match the one assetEffectLoadsThenPlaysAtItsVolume builds from
			// openFd("res/beep.wav").getStartOffset(), or the test cannot notify or inspect the
			// sample.
			return load("asset@" + afd.getStartOffset(), priority);
		}
	}

	/**
	 * Counts every request the server sees, including 404s and the cut one, so tests can prove a
	 * cached effect was not fetched again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The whole body of /sfx/hit.wav and the part of /sfx/cut.wav sent before the drop; the cached
	 * file is compared with it byte for byte.
	 */
	private final byte[] sound = "RIFF sound bytes".getBytes();
	private HttpServer server;
	private ActivityController<PokemonActivity> controller;
	private PokemonActivity activity;
	private NativeAudio audio;

	@Before
	public void start() throws IOException {
		// Every source reports a 1000 ms duration and no preparation delay, so a started player
		// completes after one second of looper time, as
		// musicAndSpeechPauseAndResumeWithTheActivity relies on.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return new MediaInfo(1000, 0);
			}
		});
		// Port 0 lets the system pick a free port; url() reads it back, so tests never hard-code
		// one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				if (exchange.getRequestURI().getPath().equals("/sfx/cut.wav")) {
					// The body is chunked, and the connection drops before its end.
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(sound);
					throw new IOException("connection dropped");
				}
				// Only /sfx/hit.wav is found; every other path gets 404, where a length of -1
				// means no body.
				boolean found = exchange.getRequestURI().getPath().equals("/sfx/hit.wav");
				exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
				OutputStream body = exchange.getResponseBody();
				if (found) body.write(sound);
				body.close();
			}
		});
		server.start();
		controller = Robolectric.buildActivity(PokemonActivity.class).setup();
		activity = controller.get();
		// mAudio is read by reflection. The test reads NativeAudio's own fields directly after
		// that.
		audio = ReflectionHelpers.getField(activity, "mAudio");
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Polls up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so tasks posted
	 * back from background work can run. The final assert fails the test if the condition never
	 * held.
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}

	@Test
	public void musicPlaysFromAssetsAndUrlsAndStops() {
		// The true flag asks for looping, checked below. The second call passes false and gets a
		// player that does not loop.
		host(activity).playBgSound("beep.wav", true);
		idle();
		MediaPlayer first = audio.mMusic;
		assertEquals(State.STARTED, shadowOf(first).getState());
		assertTrue(first.isLooping());

		// Switching the music releases the old player (END) before the new one starts from the
		// URL.
		host(activity).playBgSound(url("/bgm/town.ogg"), false);
		idle();
		MediaPlayer second = audio.mMusic;
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(DataSource.toDataSource(url("/bgm/town.ogg")), shadowOf(second).getDataSource());
		assertEquals(State.STARTED, shadowOf(second).getState());
		assertFalse(second.isLooping());

		host(activity).stopBgSound();
		idle();
		assertNull(audio.mMusic);
		assertEquals(State.END, shadowOf(second).getState());

		// A name missing from the assets leaves no player, so mMusic stays null.
		host(activity).playBgSound("missing.wav", true);
		idle();
		assertNull(audio.mMusic);
	}

	@Test
	public void speechPlaysAtItsVolumeAndStops() {
		host(activity).playTeach("beep.wav", 0.4);
		idle();
		MediaPlayer first = audio.mTeach;
		assertEquals(State.STARTED, shadowOf(first).getState());
		// The volume is set on both channels. The first player is checked on the left and the
		// second on the right.
		assertEquals(0.4f, shadowOf(first).getLeftVolume(), 0.001f);

		host(activity).playTeach("beep.wav", 0.8);
		idle();
		assertEquals(State.END, shadowOf(first).getState());
		MediaPlayer second = audio.mTeach;
		assertEquals(0.8f, shadowOf(second).getRightVolume(), 0.001f);

		host(activity).stopTeach();
		idle();
		assertNull(audio.mTeach);
		assertEquals(State.END, shadowOf(second).getState());
	}

	@Test
	public void musicAndSpeechPauseAndResumeWithTheActivity() {
		host(activity).playBgSound("beep.wav", true);
		host(activity).playTeach("beep.wav", 1);
		idle();

		// No idle is needed: the players are paused and restarted within the lifecycle calls
		// themselves.
		controller.pause();
		assertEquals(State.PAUSED, shadowOf(audio.mMusic).getState());
		assertEquals(State.PAUSED, shadowOf(audio.mTeach).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(audio.mMusic).getState());
		assertEquals(State.STARTED, shadowOf(audio.mTeach).getState());

		// A finished speech is released, so the next resume does not play it again.
		MediaPlayer speech = audio.mTeach;
		// Two seconds passes the 1000 ms duration set in start(), so the completion callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(State.END, shadowOf(speech).getState());
		assertNull(audio.mTeach);
	}

	@Test
	public void assetEffectLoadsThenPlaysAtItsVolume() throws IOException {
		String sample = "asset@" + activity.getAssets().openFd("res/beep.wav").getStartOffset();
		ShadowSoundPool pool = shadowOf(audio.mSound);

		host(activity).playEffect("beep.wav", 0.5);
		idle();
		// Nothing plays until the pool reports the sample loaded. The notification below starts
		// the queued play, and the assertion expects full volume for it, while the later direct
		// play carries 0.5.
		assertFalse(pool.wasPathPlayed(sample));
		pool.notifyPathLoaded(sample, true);
		assertEquals(1f, pool.getPathPlaybacks(sample).get(0).leftVolume, 0.001f);
		host(activity).playEffect("beep.wav", 0.5);
		idle();
		assertEquals(2, pool.getPathPlaybacks(sample).size());
		assertEquals(0.5f, pool.getPathPlaybacks(sample).get(1).rightVolume, 0.001f);

		// A missing effect leaves its marker and nothing else: the speech can still be stopped.
		host(activity).playTeach("beep.wav", 1);
		idle();
		MediaPlayer speech = audio.mTeach;
		host(activity).playEffect("missing.wav", 0.5);
		host(activity).playEffect("missing.wav", 0.5);
		idle();
		// Two calls for the same missing name leave one entry, -1, in the map.
		assertEquals(-1, (int) audio.mSoundIds.get("missing.wav"));
		host(activity).stopTeach();
		idle();
		assertEquals(State.END, shadowOf(speech).getState());
	}

	@Test
	public void urlEffectIsFetchedOnceIntoTheCache() throws Exception {
		final String hit = url("/sfx/hit.wav");
		// The cached file takes the last path segment of the URL as its name.
		File cached = new File(activity.getCacheDir(), "hit.wav");
		host(activity).playEffect(hit, 0.7);
		idle();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Unboxing needs an entry to exist already after the idle above; a missing key
				// would throw here instead of waiting.
				return audio.mSoundIds.get(hit) > 0;
			}
		});
		assertArrayEquals(sound, Files.readAllBytes(cached.toPath()));
		ShadowSoundPool pool = shadowOf(audio.mSound);
		pool.notifyPathLoaded(cached.getAbsolutePath(), true);
		host(activity).playEffect(hit, 0.7);
		idle();
		// Index 1 is the second play. The first was started by the load notification above.
		assertEquals(0.7f, pool.getPathPlaybacks(cached.getAbsolutePath()).get(1).leftVolume, 0.001f);

		// A new player finds the file in the cache and loads it without a fetch.
		NativeAudio again = new NativeAudio(activity.getAssets());
		// No idle or wait follows: a file found in the cache is loaded within the call, and hits
		// stays at 1.
		again.playSound(hit, 0.7f);
		assertTrue(again.mSoundIds.get(hit) > 0);
		assertEquals(1, hits.get());

		final String none = url("/sfx/none.wav");
		host(activity).playEffect(none, 0.7);
		idle();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hits.get() == 2;
			}
		});
		// hits counts the request when it arrives, before the worker has handled the 404. The
		// pause gives that handling time to finish before the next play.
		Thread.sleep(100);
		idle();
		host(activity).playEffect(none, 0.7);
		idle();
		assertEquals(-1, (int) audio.mSoundIds.get(none));
		assertFalse(new File(activity.getCacheDir(), "none.wav").exists());
	}

	@Test
	public void downFileTellsWhatItDid() {
		// downFile returns 0 for a fresh download, 1 when the target already exists and -1 on
		// failure. Requests come to 1 + 0 + 1 + 1 = 3, because the second call for /a.wav makes
		// none.
		HttpDownloader downloader = new HttpDownloader();

		assertEquals(0, downloader.downFile(url("/sfx/hit.wav"), "/a.wav"));
		assertEquals(1, downloader.downFile(url("/sfx/hit.wav"), "/a.wav"));
		assertEquals(-1, downloader.downFile(url("/sfx/none.wav"), "/b.wav"));
		// A download cut short fails and leaves no file to be taken for a cached one.
		assertEquals(-1, downloader.downFile(url("/sfx/cut.wav"), "/c.wav"));
		assertFalse(FileUtils.isFileExist("/c.wav"));
		assertEquals(3, hits.get());
	}
}
