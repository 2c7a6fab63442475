/*
 * Tests the download, decode and install of libxwalkcore.so by XWalkLauncher, with the test itself
 * acting as the download service. request() waits for a queued request and returns its shadow;
 * deliver() writes the bytes and sets the status, and the launcher then picks it up on its own
 * thread. Success is seen through the onDone counter, the installed library file and the "version"
 * preference. Failures are seen through the 错误 dialog, whose 重试 button queues the request again.
 */
package com.talneno.sysdk;

import static com.talneno.sysdk.NativeAudioTest.waitFor;
import static com.talneno.sysdk.PokemonActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import SevenZip.Compression.LZMA.Encoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkLauncher;

/**
 * XWalkLauncher on a started PokemonActivity. The test plays the download service: it writes the
 * file where the request points and sets the request's status.
 */
@RunWith(RobolectricTestRunner.class)
public class XWalkLauncherTest {
	/**
	 * The launcher appends the architecture folder and the file name to this base, as the URL
	 * checks show.
	 */
	private static final String PREFIX = "http://127.0.0.1/xwalk/";
	private final byte[] core = "libxwalkcore.so: the engine's bytes".getBytes();
	/**
	 * The folder is chosen from the architecture of the JVM running the tests: x86/ for amd64, x86
	 * or i?86, else arm/.
	 */
	private final String arch = System.getProperty("os.arch").matches("amd64|x86.*|i.86") ? "x86/" : "arm/";
	/**
	 * Counts onDone runs. It is an array so the anonymous Runnable can change it.
	 */
	private final int[] done = {0};
	private final Runnable onDone = new Runnable() {
		@Override
		public void run() {
			done[0]++;
		}
	};
	private PokemonActivity activity;
	private ShadowDownloadManager downloads;
	private long lastId;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(PokemonActivity.class);
		downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// Robolectric numbers each test's requests from 0, the id after this one.
		lastId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
	}

	/**
	 * Waits until at least id requests are queued, then returns request lastId + id. For example,
	 * with queueCounter at 5, request(1) is id 6.
	 */
	ShadowDownloadManager.ShadowRequest request(final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return downloads.getRequestCount() >= id;
			}
		});
		return shadowOf(downloads.getRequest(lastId + id));
	}

	/**
	 * Writes the bytes where the request points, then marks it successful. The launcher reads the
	 * status on its own thread, so callers wait afterwards.
	 */
	void deliver(ShadowDownloadManager.ShadowRequest request, byte[] data) throws IOException {
		Files.write(new File(request.getDestination().getPath()).toPath(), data);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
	}

	void awaitDone() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0] > 0;
			}
		});
	}

	/**
	 * Waits for a showing dialog that is not the progress dialog, itself an AlertDialog, and not
	 * the one already handled, so a second failure is not taken for the first.
	 */
	AlertDialog retryDialog(final AlertDialog previous) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return !(dialog instanceof ProgressDialog) && dialog != previous && dialog.isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("错误", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	File library() {
		return new File(activity.getDir("xwalkcore", Context.MODE_PRIVATE), "libxwalkcore.so");
	}

	/**
	 * 0 when no core has been installed.
	 */
	int version() {
		return activity.getSharedPreferences("libxwalkcore", Context.MODE_PRIVATE).getInt("version", 0);
	}

	/**
	 * Builds a stream of 5 property bytes, then the length as 8 little-endian bytes, then the
	 * coded data. The 35-byte core gives 35, 0, 0, 0, 0, 0, 0, 0 after the properties, so the
	 * header is 13 bytes.
	 */
	byte[] lzma(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Encoder encoder = new Encoder();
		encoder.WriteCoderProperties(out);
		for (int i = 0; i < 8; i++) {
			out.write((int) ((long) data.length >>> (8 * i)));
		}
		encoder.Code(new ByteArrayInputStream(data), out, -1, -1, null);
		return out.toByteArray();
	}

	@Test
	public void compressedCoreIsDownloadedDecodedAndLoaded() throws Exception {
		// true asks for the compressed .lzma file, as the URL below shows.
		new XWalkLauncher(activity).launch(PREFIX, true, onDone);

		assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		ShadowDownloadManager.ShadowRequest request = request(1);
		assertEquals(PREFIX + arch + "libxwalkcore.so.lzma", request.getUri().toString());
		File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "xwalk_download.tmp");
		assertEquals(target.getPath(), request.getDestination().getPath());
		// The transfer is first reported as still running, before the file is delivered.
		request.setStatus(DownloadManager.STATUS_RUNNING);

		deliver(request, lzma(core));
		awaitDone();
		assertArrayEquals(core, Files.readAllBytes(library().toPath()));
		assertEquals(1, version());
		// The temporary download is deleted once the core is decoded and installed.
		assertFalse(target.exists());

		// A later launch loads at once, with no download.
		new XWalkLauncher(activity).launch(PREFIX, true, onDone);
		// With version 1 and the library present, onDone runs within the call: the count reaches 2
		// and no second request is queued.
		assertEquals(2, done[0]);
		assertEquals(1, downloads.getRequestCount());
	}

	@Test
	public void failedDownloadIsAskedForAgainThenThePlainCoreIsCopied() throws Exception {
		new XWalkLauncher(activity).launch(PREFIX, false, onDone);

		ShadowDownloadManager.ShadowRequest first = request(1);
		assertEquals(PREFIX + arch + "libxwalkcore.so", first.getUri().toString());
		first.setStatus(DownloadManager.STATUS_FAILED);
		AlertDialog dialog = retryDialog(null);
		// The message carries 0 as the error.
		assertEquals("更新遇到错误：文件下载失败，错误: 0", shadowOf(dialog).getMessage().toString());
		// The negative button, 重试, queues the same URL again without calling onDone.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowDownloadManager.ShadowRequest second = request(2);
		assertEquals(first.getUri(), second.getUri());
		assertEquals(0, done[0]);

		deliver(second, core);
		awaitDone();
		assertArrayEquals(core, Files.readAllBytes(library().toPath()));
		assertEquals(1, version());
		assertEquals(1, done[0]);
	}

	@Test
	public void coreThatDoesNotDecodeShowsTheRetryDialog() throws Exception {
		new XWalkLauncher(activity).launch(PREFIX, true, onDone);

		// Three bytes, shorter than the 13-byte header, cannot decode.
		deliver(request(1), new byte[] {93, 0, 0});
		AlertDialog dialog = retryDialog(null);
		assertEquals("更新遇到错误：解压错误", shadowOf(dialog).getMessage().toString());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		idle();
		assertEquals(0, version());
		assertFalse(library().exists());
		assertEquals(0, done[0]);

		// 重试 asks again. A file that ends after its header does not decode either.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Exactly the 13 header bytes, with none of the coded data after them.
		deliver(request(2), Arrays.copyOf(lzma(core), 13));
		dialog = retryDialog(dialog);
		assertEquals("更新遇到错误：解压错误", shadowOf(dialog).getMessage().toString());
		idle();
		assertEquals(0, version());
		assertEquals(0, done[0]);
	}

	@Test
	public void coreThatDoesNotLoadOrIsNotQueuedShowsTheRetryDialog() throws Exception {
		// An earlier launch installed the core, which is gone now.
		activity.getSharedPreferences("libxwalkcore", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
		new XWalkLauncher(activity).launch(PREFIX, true, onDone);
		AlertDialog dialog = retryDialog(null);
		// The preference says version 1 but there is no library file, so loading fails before any
		// download.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("更新遇到错误：libxwalkcore.so is not installed"));

		// DownloadManager queues only http and https. The task that queued nothing ends, so the next
		// one still runs. Robolectric numbers requests from 0, the id that such a task holds: a
		// request that never ends takes it.
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(PREFIX)));
		activity.getSharedPreferences("libxwalkcore", Context.MODE_PRIVATE).edit().putInt("version", 0).commit();
		new XWalkLauncher(activity).launch("ftp://127.0.0.1/xwalk/", false, onDone);
		dialog = retryDialog(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("更新遇到错误：下载遇到错误: "));
		new XWalkLauncher(activity).launch(PREFIX, false, onDone);
		// lastId + 2: the manual enqueue above took lastId + 1, and the ftp launch queued nothing.
		deliver(shadowOf(downloads.getRequest(lastId + 2)), core);
		awaitDone();
		assertEquals(1, version());
	}
}
