/*
 * Tests BusMap's update check and install against a local HTTP server that serves files from a
 * temporary folder, each with a Last-Modified header taken from its modification time. Before each
 * test the server starts on a free port and its URL is stored as update_url in the "riobas"
 * preferences. Each test writes riobas.apk with a chosen size and time, then launches the
 * activity. It then uses settle to join the new threads and drain the main looper. Only after that
 * does it check the toast, the button's visibility, the downloaded file and the install intent.
 */
package com.midefen.apps.riobas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BusMapTest {
	/**
	 * A fresh folder for each test; its root is the root of the server's paths.
	 */
	@Rule public TemporaryFolder served = new TemporaryFolder();
	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		// The update server: the folder's files, with Last-Modified from their time.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The request path is resolved under the folder, so "/riobas.apk" maps to the file written
		// by serve.
		server.createContext("/", exchange -> {
			File f = new File(served.getRoot(), exchange.getRequestURI().getPath());
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 sends no body, for both the 404 reply and a HEAD reply.
			if (!f.isFile()) exchange.sendResponseHeaders(404, -1);
			else {
				// For example, a time of 86400000 gives "Fri, 2 Jan 1970 00:00:00 GMT".
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
				exchange.sendResponseHeaders(200, head ? -1 : f.length());
				if (!head) Files.copy(f.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		// Port 0 let the system choose a port, so the real one is read back after start.
		app.getSharedPreferences("riobas", 0).edit().putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private byte[] serve(int size, long time) throws Exception {
		File f = new File(served.getRoot(), "riobas.apk");
		byte[] body = new byte[size];
		// Seeding with the size makes the bytes repeatable for each size.
		new Random(size).nextBytes(body);
		Files.write(f.toPath(), body);
		f.setLastModified(time);
		return body;
	}

	/** Runs the action, waits for the UpdateApp threads that it starts, then runs what they posted. */
	private static void settle(Runnable action) throws Exception {
		// Taking a snapshot first means only threads started by the action are joined; older
		// threads are left alone.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(60000);
		// Runs what the joined threads posted to the main thread, such as the toast and visibility
		// changes.
		shadowOf(getMainLooper()).idle();
	}

	private static void start() throws Exception {
		settle(() -> Robolectric.buildActivity(BusMap.class).setup());
	}

	@Test
	public void newerFileOffersUpdate() throws Exception {
		// Dated one day ahead of now.
		serve(200, System.currentTimeMillis() + 86400000L);
		start();
		assertEquals("Atualiza\u00e7\u00e3o dispon\u00edvel", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, BusMap.buttona.getVisibility());
	}

	@Test
	public void olderOrMissingFileOffersNothing() throws Exception {
		// Dated one day after the epoch, far in the past.
		serve(200, 86400000L);
		start();
		assertEquals(View.GONE, BusMap.buttona.getVisibility());
		// With the file gone, the server answers 404.
		new File(served.getRoot(), "riobas.apk").delete();
		start();
		assertEquals(View.GONE, BusMap.buttona.getVisibility());
		// Neither start produced any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Taps the button with an archive of this app's package, signed as given; returns the file. */
	private File tapToInstall(int size, String signature) throws Exception {
		byte[] body = serve(size, 0);
		start();
		// Robolectric reads no signatures: this app's and the archive's are given here.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
		File apk = new File(app.getExternalCacheDir(), "riobas.apk");
		PackageInfo other = new PackageInfo();
		other.packageName = app.getPackageName();
		other.signatures = new Signature[]{new Signature(signature)};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), other);
		settle(BusMap.buttona::performClick);
		// A file that was kept must hold exactly the served bytes.
		if (apk.exists()) assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
		return apk;
	}

	@Test
	public void buttonInstallsDownloadFromSameSigner() throws Exception {
		assertTrue(tapToInstall(200, "0102").exists());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The archive is passed through a content URI under the app's provider, not as a file
		// path.
		assertEquals("content://com.midefen.apps.riobas.provider/cache/riobas.apk", intent.getData().toString());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void otherSignerOrShortBodyInstallsNothing() throws Exception {
		// A different signer leaves no file and starts no activity.
		assertFalse(tapToInstall(200, "0304").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The same signer with a 100-byte body also leaves no file.
		assertFalse(tapToInstall(100, "0102").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
