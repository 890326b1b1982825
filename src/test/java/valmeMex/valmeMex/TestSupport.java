/*
 * Provides fixtures for Robolectric tests: an HTTPS mock server, shortcut-info JSON, blank PNG
 * icons and a way to drain background work. The server's TLS key comes from the same PKCS12 store
 * the JVM trusts, so the app's HTTPS clients accept its certificate. finishBackgroundWork lets a
 * test wait for posted work before checking results.
 */
package valmeMex.valmeMex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import valmeMex.valmeMex.helpers.GenericBackgroundThread;

/**
 * The app server, the EU one and the icon host on this machine: one HTTPS MockWebServer on
 * localhost:443 (see the surefire argLine), answering the shortcut-info API with the given JSON and
 * any other path with the given icon bytes.
 */
public final class TestSupport {
    private TestSupport() {}

    public static MockWebServer startAppServer(String shortcutInfoJson, byte[] icon) throws Exception {
        // Both the trustStore and trustStorePassword system properties must be set; if either is
        // missing, this method throws a NullPointerException.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        // The trust store also serves as the key store, so it must hold the server's private key
        // under the store's password.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults; the server does not
        // ask clients for certificates.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        // false means the server does not act as a tunneling proxy.
        server.useHttps(sslContext.getSocketFactory(), false);
        // Limits the server to HTTP/1.1, so no HTTP/2 is negotiated.
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path under /api/ gets the JSON, whatever its query; every other path, such
                // as /icon.png, gets the icon bytes.
                return request.getPath().startsWith("/api/")
                        ? new MockResponse().setBody(shortcutInfoJson)
                        : new MockResponse().setBody(new Buffer().write(icon));
            }
        });
        // Binds the fixed port 443 so https URLs without a port reach it; a second server can
        // start only after the first is shut down.
        server.start(443);
        return server;
    }

    public static String shortcutInfo(String iconUrl, String name) {
        return "{\"IconUrl\":\"" + iconUrl + "\",\"HomescreenAppName\":\"" + name + "\"}";
    }

    public static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new ARGB image has all pixels zero, so this is a fully transparent size-by-size PNG.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Waits for the work already posted to GenericBackgroundThread, then runs the main looper. */
    public static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The background thread runs work in posting order, so countDown runs only after all work
        // posted earlier.
        GenericBackgroundThread.getInstance().postWork(done::countDown);
        // Gives up after 20 seconds and goes on either way.
        done.await(20, TimeUnit.SECONDS);
        // Runs what the background work posted to the main looper, such as toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
