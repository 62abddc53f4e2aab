/*
 * Each test gets a fresh HTTPS game server that logs every request as path?body into requests and
 * answers with status. status stays 200 unless a test changes it before registering. @Before
 * points HTTPS connections at the tunnel through the proxy properties and a trusting default
 * socket factory; @After undoes both and closes the server and tunnel. registerWithStoredId stores
 * an id through a registration reply, runs sGcmRegister and polls until registerTask is null. The
 * assertions then read requests, the GCM preferences, the broadcast messages and the started
 * services.
 */
package jp.pelmenia.mazekuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push registration and the GCM service. The game server is a local HTTPS server with a
 * certificate for register.example that this test trusts; ServerUtilities' fixed URL reaches it
 * through the JVM's HTTPS proxy setting and a local tunnel. The push service is played by handing
 * its replies to GCMIntentService. The JDK's own TLS serves both ends: Conscrypt, which the
 * Android runtime brings, stays out of this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {
	/**
	 * The two actions the push service hands to GCMIntentService: a registration result and a
	 * pushed message.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Built once and shared by all tests, so keytool runs only once per JVM.
	 */
	private static SSLContext tls;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the server's handler threads add to it while the test reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Volatile because handler threads read it; the all-fail test sets 500 before any request is
	 * made.
	 */
	private volatile int status = 200;
	private HttpsServer server;
	private ServerSocket tunnel;
	private SSLSocketFactory defaultSocketFactory;

	/**
	 * TLS for both ends: the server's key and certificate for register.example, made once with the
	 * JDK's keytool, and trust in that certificate alone.
	 */
	private static synchronized SSLContext gameServerTls() throws Exception {
		if (tls == null) {
			String password = "changeit";
			File serverKeys = File.createTempFile("register.example", ".p12");
			// createTempFile leaves an empty file; deleting it lets keytool create the store
			// itself.
			serverKeys.delete();
			serverKeys.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", serverKeys.getPath(), "-storetype", "PKCS12", "-storepass", password,
					"-alias", "server", "-keyalg", "RSA", "-dname", "CN=register.example",
					"-ext", "san=dns:register.example").inheritIO().start();
			// A non-zero keytool exit fails here, before any store is loaded.
			assertEquals(0, keytool.waitFor());
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(serverKeys)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust store is the server's own store, so the one self-signed certificate it
			// holds is all that is trusted.
			trust.init(store);
			// The JDK provider is named explicitly, so this context never comes from Conscrypt.
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		}
		return tls;
	}

	@Before
	public void startGameServer() throws Exception {
		SSLContext context = gameServerTls();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				requests.add(exchange.getRequestURI().getPath() + "?" + body.toString(StandardCharsets.UTF_8));
			}
			// Length -1 sends no body; close ends the exchange.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection instances made from now on trust the register.example certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		// Bound to loopback with room for 50 waiting connections, since each registration attempt
		// opens a new tunnel.
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::tunnelConnections).start();
		// With the proxy set, a request to the fixed URL sends CONNECT here. TLS still runs end to
		// end with the host name register.example, which matches the certificate.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	/** Answers each CONNECT and then carries its bytes to the game server and back. */
	private void tunnelConnections() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				// Reads byte by byte up to the blank line ending the CONNECT headers. matched
				// counts the CRLFCRLF bytes seen; a mismatched \r restarts at 1. For
				// "\r\n\r\r\n\r\n", matched reaches 3, falls to 1 on the second \r, then climbs to
				// 4.
				for (int matched = 0, c; matched < 4 && (c = in.read()) >= 0; ) {
					matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
				}
				// Once this reply is sent, the client starts its TLS handshake through the tunnel.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// Each client gets its own connection to the game server, with one thread copying
				// each way.
				Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort());
				InputStream fromServer = upstream.getInputStream();
				// in has been read only up to the header end, so the TLS bytes that follow still
				// reach the server.
				new Thread(() -> carry(in, upstream)).start();
				new Thread(() -> carry(fromServer, client)).start();
			}
		} catch (IOException e) {
			// the tunnel is closed
		}
	}

	private static void carry(InputStream from, Socket to) {
		// Closing the output stream closes the socket, so when one direction ends the other end is
		// closed too.
		try (OutputStream out = to.getOutputStream()) {
			from.transferTo(out);
		} catch (IOException e) {
			// one side has closed
		}
	}

	@After
	public void stopGameServer() throws IOException {
		// Cleared so later tests in this JVM do not send HTTPS through a closed tunnel.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
		// Closing the tunnel makes its accept throw, ending the accepting thread.
		tunnel.close();
		server.stop(0);
	}

	static void installGsf() {
		// A bare package named com.google.android.gsf is installed; without it sGcmRegister starts
		// no service and registers no receiver.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		gsf.applicationInfo = new ApplicationInfo();
		gsf.applicationInfo.packageName = gsf.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	/** Hands an intent to GCMIntentService as Android does, and waits until it is handled. */
	private static void handle(Intent intent) {
		ServiceController<GCMIntentService> service =
				Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(looper).idle();
	}

	/** Runs sGcmRegister for a device whose push registration id is regId, until its task ends. */
	private void registerWithStoredId(String regId) throws InterruptedException {
		installGsf();
		Mazekuro activity = MazekuroTest.start(new Intent()).get();
		// The registration reply stores regId first, so sGcmRegister finds it and posts it to the
		// game server rather than asking GSF.
		handle(new Intent(REGISTRATION).putExtra("registration_id", regId));
		Mazekuro.sGcmRegister();
		// Polls up to 900 times at 100 ms, about 90 seconds, idling the main looper so the task's
		// main-thread steps can run and clear registerTask.
		for (int i = 0; i < 900 && activity.registerTask != null; i++) {
			Thread.sleep(100);
			MazekuroTest.idle();
		}
		assertNull(activity.registerTask);
	}

	private List<String> displayedMessages() {
		List<String> messages = new ArrayList<>();
		// Keeps only the registration step messages, in the order they were broadcast.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if (MessageDisplay.DISPLAY_MESSAGE_ACTION.equals(broadcast.getAction())) {
				messages.add(broadcast.getStringExtra("message"));
			}
		}
		return messages;
	}

	@Test
	public void withoutGsfNothingIsRegistered() {
		MazekuroTest.start(new Intent());
		Mazekuro.sGcmRegister();

		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void withoutAStoredIdTheRegistrationRequestGoesToGsf() {
		installGsf();
		MazekuroTest.start(new Intent());
		Mazekuro.sGcmRegister();

		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
		assertTrue(shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver instanceof LoggingReceiver);
	}

	@Test
	public void aStoredIdIsPostedToTheGameServerAndMarkedOnServer() throws Exception {
		MazekuroTest.gamePreferences().edit().putString("UserId", "U7").putString("UserPass", "p&w d")
				.putString("dataVersion", "12").commit();
		registerWithStoredId("R1");

		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("/yyy/up_device?"));
		// Fields are form-encoded, so the password "p&w d" is sent as p%26w+d; app_ver is 1.0.0
		// and data_ver the stored 12.
		for (String field : new String[] { "member_id=U7", "user_pw=p%26w+d", "token=R1", "app_ver=1.0.0", "data_ver=12", "type=2" }) {
			assertTrue(request, request.contains(field));
		}
		assertTrue(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));
		// One success gives two messages: registering (attempt 1 of 5), then registered.
		assertEquals(List.of(app.getString(R.string.server_registering, 1, 5),
				app.getString(R.string.server_registered)), displayedMessages());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MessageDisplay.DISPLAY_MESSAGE_ACTION))
				.get(0) instanceof LoggingReceiver);
	}

	@Test
	public void whenEveryAttemptFailsTheDeviceIsUnregisteredFromGcm() throws Exception {
		// With every answer 500, all five attempts are made and the last message reports the error
		// after 5.
		status = 500;
		registerWithStoredId("R1");

		assertEquals(5, requests.size());
		assertEquals(app.getString(R.string.server_register_error, 5),
				displayedMessages().get(displayedMessages().size() - 1));
		Intent request;
		// Earlier started services, such as the REGISTER request, are skipped until the UNREGISTER
		// sent to GSF is found.
		do {
			request = shadowOf(app).getNextStartedService();
		} while (!"com.google.android.c2dm.intent.UNREGISTER".equals(request.getAction()));
		assertEquals("com.google.android.gsf", request.getPackage());
	}

	@Test
	public void registrationReplyStoresTheId() {
		handle(new Intent(REGISTRATION).putExtra("registration_id", "R9"));

		assertEquals("R9", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void unregisteredReplyTellsTheGameServerOnlyWhileTheOnServerFlagHolds() {
		// No request is sent while no id is stored, nor while the onServer flag has expired.
		handle(new Intent(REGISTRATION).putExtra("unregistered", "jp.pelmenia.mazekuro"));
		app.getSharedPreferences("com.google.android.gcm", 0).edit()
				.putBoolean("onServer", true).putLong("onServerExpirationTime", System.currentTimeMillis() - 1).commit();
		handle(new Intent(REGISTRATION).putExtra("unregistered", "jp.pelmenia.mazekuro"));
		assertTrue(requests.isEmpty());

		// With id R2 stored and the flag set, an unregistered reply posts down_device with
		// token=R2 and clears both the flag and the stored id.
		handle(new Intent(REGISTRATION).putExtra("registration_id", "R2"));
		GCMRegistrar.setRegisteredOnServer(app, true);
		handle(new Intent(REGISTRATION).putExtra("unregistered", "jp.pelmenia.mazekuro"));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/yyy/down_device?"));
		assertTrue(requests.get(0), requests.get(0).contains("token=R2"));
		assertFalse(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", true));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void aMessageIsNotifiedAsNotificationZeroOpeningMazekuro() {
		// A message becomes notification 0, titled with the app name and opening Mazekuro with
		// CLEAR_TOP and SINGLE_TOP.
		handle(new Intent(RECEIVE).putExtra("message", "新しいお知らせ"));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("新しいお知らせ", shadowOf(notification).getContentText().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Mazekuro.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

		// A deleted_messages reply replaces notification 0 with the text "deleted messages".
		handle(new Intent(RECEIVE).putExtra("message_type", "deleted_messages"));
		assertEquals("deleted messages", shadowOf(shadowOf(manager).getNotification(0)).getContentText().toString());
	}
}
