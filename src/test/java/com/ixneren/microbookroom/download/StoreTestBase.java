/*
 * Shared harness for the store tests. A static block starts one MockWebServer and points the JVM's
 * http and https proxy at it. Every app request then arrives with its full URL, is recorded in
 * HITS, and is answered from ROUTES or with a 404. json and file register answers, hits and
 * hitList read the record, and await idles the main looper until a condition holds. setUpStore
 * runs before each test: it clears routes, hits, the download manager and database singletons and
 * global flags, and restores a Wi-Fi connection.
 */
package com.ixneren.microbookroom.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.*;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ixneren.microbookroom.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.geometerplus.android.fbreader.FBReaderApplication;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Store tests: every HTTP request of the app goes through the proxy setting to one local server. */
public abstract class StoreTestBase {
	/**
	 * One server for every test class in the JVM, started once by the static block.
	 */
	static final MockWebServer SERVER = new MockWebServer();
	/** Full request URL (as the proxy sees it) to its answer. */
	static final Map<String, Function<RecordedRequest, MockResponse>> ROUTES = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write because the server's dispatcher thread adds while test threads read.
	 */
	static final List<RecordedRequest> HITS = new CopyOnWriteArrayList<>();

	static {
		SERVER.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				// Recorded before routing, so requests answered with 404 are counted too.
				HITS.add(r);
				Function<RecordedRequest, MockResponse> route = ROUTES.get(url(r));
				return route != null ? route.apply(r) : new MockResponse().setResponseCode(404);
			}
		});
		try {
			SERVER.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Set after start so the server's port is known.
		proxy();
	}

	static void proxy() {
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(SERVER.getPort()));
		}
	}

	Application app;
	DataBaseAdapter db;

	@Before
	public void setUpStore() throws Exception {
		// Set again because a test may repoint the https proxy port.
		proxy();
		ROUTES.clear();
		HITS.clear();
		// one manager and one database per process: start each test from a fresh one
		setStatic(DownloadService.class, "DOWNLOAD_MANAGER", null);
		setStatic(DBOpenHelper.class, "instance", null);
		GloableParams.tempUrl = null;
		FBReaderApplication.CURRENT_ACTIVITY = null;
		FBReaderApplication.ISLOGIN = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		db = new DataBaseAdapter(app);
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	static String url(RecordedRequest r) {
		// Through a proxy the request target is the absolute URL. A path-only target is prefixed
		// with the local host.
		String target = r.getRequestLine().split(" ")[1];
		return target.startsWith("/") ? "http://127.0.0.1" + target : target;
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	void setNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void json(String url, String body) {
		ROUTES.put(url, r -> new MockResponse().setHeader("Content-Type", "application/json").setBody(body));
	}

	/** A file, answering a Range request with the rest of it; throttled when slow. */
	static void file(String url, byte[] content, boolean slow) {
		ROUTES.put(url, r -> {
			String range = r.getHeader("Range");
			// Every non-digit of Range is removed; for example, bytes=20480- gives 20480, the
			// offset the answer starts from.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			MockResponse m = new MockResponse().setBody(new Buffer().write(content, from, content.length - from));
			if (from > 0)
				m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
			// Slow answers send 2048 bytes every 40 ms.
			return slow ? m.throttleBody(2048, 40, TimeUnit.MILLISECONDS) : m;
		});
	}

	static int hits(String url) {
		int n = 0;
		for (RecordedRequest r : HITS)
			if (url(r).equals(url))
				n++;
		return n;
	}

	/** Runs the main looper until the condition holds (background requests post their results to it). */
	static void await(String what, BooleanSupplier condition) {
		// Fails after 15 seconds, listing every request seen and the latest toast.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the results that background requests posted before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what + " " + hitList() + " toast="
						+ ShadowToast.getTextOfLatestToast());
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String hitList() {
		StringBuilder b = new StringBuilder();
		for (RecordedRequest r : HITS)
			b.append(r.getRequestLine()).append("; ");
		return b.toString();
	}

	static void click(Dialog dialog, int id) {
		View v = dialog.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] bytes(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + 7);
		return b;
	}
}
