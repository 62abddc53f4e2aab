/*
 * Tests the RMC calls against an HttpServer on a free loopback port, with results read back as the
 * native side reads them. The server records each request's method, Content-Type and body in
 * lastRequest and answers "pong". It answers /missing with 404 and holds /slow until release is
 * counted down or ten seconds pass. The two latches let a test wait until /slow is in flight and
 * then free it. RMCManager and JavaUtil's static calls read and write the same stored user id and
 * message, so each test sets what it needs before asserting.
 */
package jp.jalletia.rmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.pelmenia.mazekuro.Mazekuro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The RMC link as the game's native side calls it, with the native stand-in behind it. HTTP goes
 * to a local server that records the last request.
 */
@RunWith(RobolectricTestRunner.class)
public class RmcTest {
	/**
	 * Reads back what JavaUtil's static calls stored: a user id set through JavaUtil is returned
	 * by rmc_get_user_id, and so is the message left by a request.
	 */
	private final RMCManager rmc = RMCManager.getInstance();
	/**
	 * Counted down once the server starts handling /slow, so the cancel test knows a request is in
	 * flight before it cancels.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Lets a held /slow handler answer; stop() counts it down so no handler is left waiting its
	 * full ten seconds after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the server's pool threads write it while the test thread reads it.
	 */
	private volatile String lastRequest;
	private Mazekuro activity;
	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		// The activity must be running before any JavaUtil call, because MazekuroTest shows its
		// startup hands JavaUtil the context that settings, connectivity and the browser calls
		// use.
		activity = Robolectric.buildActivity(Mazekuro.class, new Intent()).setup().get();
		// Port 0 lets the system pick a free port; url is built afterwards from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The whole body is read before the reply. A request without data has no
				// Content-Type header and an empty body, so it records "GET null " with a trailing
				// space.
				in.transferTo(body);
				lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
						+ " " + body.toString(StandardCharsets.UTF_8);
			}
			// Holding /slow is what makes the timeout and cancel cases: a one-second client
			// timeout gives up long before the ten-second wait ends.
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
			// The reply length is known, so the response carries Content-Length 4; only /missing
			// gets 404.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		// A cached pool keeps a held /slow handler from blocking other requests, which the default
		// executor would serve on its single dispatcher thread.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Released before stopping, so a handler still waiting on /slow can finish rather than
		// hold a thread past the test.
		release.countDown();
		server.stop(0);
	}

	private void setNetwork(int type) {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		// A negative type means no active network (null info); otherwise a connected network of
		// that type, e.g. ConnectivityManager.TYPE_WIFI.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A sync request's result, as the native side reads it through checkConnectResultEvent. */
	private int syncRequest(String url, byte[] data, int timeoutSeconds) {
		// The true flag makes the call synchronous, so the result event is ready to read on the
		// very next line.
		JavaUtil.connectHttp(url, data, timeoutSeconds, true);
		return JavaUtil.checkConnectResultEvent();
	}

	@Test
	public void userIdIsStoredOnceAndClearedByZero() {
		// The second id is ignored while one is stored; "0" clears it, to null, after which a new
		// id is accepted.
		rmc.rmc_set_user_id("A1");
		rmc.rmc_set_user_id("B2");
		assertEquals("A1", rmc.rmc_get_user_id());

		JavaUtil.rmcSetUserId("0");
		assertNull(JavaUtil.rmcGetUserId());
		JavaUtil.rmcSetUserId("B2");
		assertEquals("B2", rmc.rmc_get_user_id());
	}

	@Test
	public void termIdAndOsTypeDescribeTheDevice() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		ShadowBuild.setManufacturer("M");
		ShadowBuild.setModel("X");
		ShadowBuild.setVersionRelease("12");

		// The term id is Build.SERIAL and ANDROID_ID joined by a comma; the OS type joins "0",
		// manufacturer, model and release with semicolons, giving "0;M;X;12".
		assertEquals(Build.SERIAL + ",abc", JavaUtil.rmcGetTermId());
		assertEquals("0;M;X;12", JavaUtil.rmcGetOSType());
	}

	@Test
	public void eachAppCallReachesTheNativeSideAndClearsTheMessage() {
		// Each round first makes a successful request so the message is "pong"; an empty message
		// afterwards shows the app call itself cleared it.
		Runnable[] calls = {
			() -> rmc.rmc_app_init("https://rmc.example/", "mazekuro", "asp", "pw"),
			() -> rmc.rmc_app_check("p1", "p2"),
			() -> rmc.rmc_app_start("launch", "https://rmc.example/start"),
			() -> rmc.rmc_app_end("launch", "https://rmc.example/end", "phase"),
			() -> rmc.rmc_app_regist("mazekuro://"),
		};
		for (Runnable call : calls) {
			assertEquals(200, syncRequest(url, null, 5));
			assertEquals("pong", rmc.rmc_get_message());

			call.run();
			// The object starts at -1 and null, so a result of 0 shows it was written.
			// check_connect_result returns 1 here, where a result was waiting.
			RMCResultObject result = new RMCResultObject(-1, null);
			assertEquals(1, rmc.check_connect_result(result));
			assertEquals(0, result.getResult());
			assertEquals("", rmc.rmc_get_message());
		}
	}

	@Test
	public void syncRequestsGetWithoutDataAndPostItsBytes() {
		// Null data gives a GET with no Content-Type; data gives a POST whose body is the bytes,
		// sent as application/octet-stream.
		assertEquals(200, syncRequest(url + "/get", null, 5));
		assertEquals("GET null ", lastRequest);
		assertEquals("pong", rmc.rmc_get_message());

		assertEquals(200, syncRequest(url + "/post", "ping".getBytes(StandardCharsets.UTF_8), 5));
		assertEquals("POST application/octet-stream ping", lastRequest);
	}

	@Test
	public void failedRequestsReportAnErrorTitledWithTheCause() throws Exception {
		// A failure returns -1 and a message titled by its cause, e.g. "404: " for a 404 status.
		assertEquals(-1, syncRequest(url + "/missing", null, 5));
		assertTrue(rmc.rmc_get_message(), rmc.rmc_get_message().startsWith("404: "));

		// Names under .invalid never resolve. The title gains "-NotNetWorkActive" only when there
		// is also no active network.
		assertEquals(-1, syncRequest("http://unknown.invalid/", null, 5));
		assertTrue(rmc.rmc_get_message(), rmc.rmc_get_message().startsWith("UnknownHost: "));
		setNetwork(-1);
		assertEquals(-1, syncRequest("http://unknown.invalid/", null, 5));
		assertTrue(rmc.rmc_get_message(), rmc.rmc_get_message().startsWith("UnknownHost-NotNetWorkActive: "));

		// The one-second timeout ends well before the server's ten-second hold, giving a "Timeout:
		// " message.
		assertEquals(-1, syncRequest(url + "/slow", null, 1));
		assertTrue(rmc.rmc_get_message(), rmc.rmc_get_message().startsWith("Timeout: "));

		// A server that declares ten bytes and sends three.
		try (ServerSocket shortBody = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// A raw socket reads the request, then declares ten body bytes and sends three before
			// closing, so the reader comes up short and reports "DataSize: ".
			Thread answer = new Thread(() -> {
				try (Socket socket = shortBody.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc"
							.getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			assertEquals(-1, syncRequest("http://127.0.0.1:" + shortBody.getLocalPort() + "/", null, 5));
			// Joined so the socket thread is done before the server socket closes and the message
			// is checked.
			answer.join();
		}
		assertTrue(rmc.rmc_get_message(), rmc.rmc_get_message().startsWith("DataSize: "));
	}

	@Test
	public void asyncRequestsHandTheirResultToTheNativeSideAndCanBeCancelled() throws Exception {
		// False makes the call return at once; the loop polls for "pong" up to 50 times at 100 ms,
		// about five seconds.
		JavaUtil.connectHttp(url + "/async", null, 5, false);
		for (int i = 0; i < 50 && !"pong".equals(rmc.rmc_get_message()); i++) {
			Thread.sleep(100);
		}
		assertEquals("pong", rmc.rmc_get_message());

		// A 30-second timeout means only the cancel can end this request quickly.
		JavaUtil.connectHttp(url + "/slow", null, 30, false);
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// Taken before cancelHttp, so the test holds the thread that was running the request.
		Thread request = JavaUtilHttp.getInstance().http_thread_;
		JavaUtil.cancelHttp();
		request.join(2000);
		assertFalse(request.isAlive());
		// A cancelled request reports -1.
		assertEquals(-1, JavaUtil.checkConnectResultEvent());

		// Calls that come before the helper threads have run: each helper starts its own request
		// or none, and no thread fails.
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// Exceptions from helper threads are gathered into thrown; the runner's own handler is put
		// back in finally, so later tests keep it.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			// Twenty rounds of two starts and a cancel; the one-second sleep gives the helpers
			// time to run.
			for (int i = 0; i < 20; i++) {
				JavaUtil.connectHttp(url + "/async", null, 5, false);
				JavaUtil.connectHttp(url + "/async", null, 5, false);
				JavaUtil.cancelHttp();
			}
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// An empty list shows no helper thread threw.
		assertEquals(List.of(), thrown);
	}

	@Test
	public void cryptRoundTripsWithAnEightByteIvAndGivesNothingWithABadOne() {
		byte[] data = "セーブデータ".getBytes(StandardCharsets.UTF_8);
		// An eight-byte IV round-trips: the encoded bytes differ from the data and decode restores
		// them exactly.
		byte[] encoded = JavaUtil.cryptencode(data, "secret-key", "12345678");
		assertFalse(java.util.Arrays.equals(data, encoded));
		assertArrayEquals(data, JavaUtil.cryptdecode(encoded, "secret-key", "12345678"));

		// A three-byte IV gives null rather than an exception.
		assertNull(JavaUtil.cryptencode(data, "secret-key", "123"));
	}

	@Test
	public void textIsConvertedBetweenEncodings() {
		// UTF-16LE writes each ASCII char as its byte followed by a zero, so "ab" becomes a, 0, b,
		// 0.
		assertArrayEquals(new byte[] { 'a', 0, 'b', 0 }, JavaUtil.convertString("ab", "UTF-16LE"));
		// A leading zero byte marks UTF-8 text padded with zeros; otherwise "UTF-8" data is UTF-16LE.
		assertArrayEquals(new byte[] { 'A', 'B' }, JavaUtil.convertStringFromBytes(new byte[] { 0, 'A', 'B', 0 }, "UTF-8"));
		assertArrayEquals(new byte[] { 'A', 'B' }, JavaUtil.convertStringFromBytes(new byte[] { 'A', 0, 'B', 0 }, "UTF-8"));
	}

	@Test
	public void networkStateAndBrowser() {
		setNetwork(-1);
		// The codes are 0 for no network, 1 for mobile and 2 for Wi-Fi.
		assertEquals(0, JavaUtil.isNetworkActive());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(2, JavaUtil.isNetworkActive());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, JavaUtil.isNetworkActive());

		// The browser is opened as an ACTION_VIEW intent whose data is the URL, started from the
		// activity.
		JavaUtil.openBrowser("https://web.example/news");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://web.example/news", opened.getDataString());
	}
}
