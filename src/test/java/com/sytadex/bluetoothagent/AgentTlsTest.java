/*
 * Checks under Robolectric which trust manager AgentTls.configure installs on an HTTPS connection.
 * The test swaps the JVM's default trust store for a freshly made self-signed localhost
 * certificate through the javax.net.ssl properties. It then reads the installed trust manager out
 * of the socket factory's private fields and checks its issuers and how it treats server and
 * client chains. The @After method clears those properties so later tests in the same JVM see the
 * default roots again.
 */
package com.sytadex.bluetoothagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentTlsTest {
    static final String PASSWORD = "secret";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A key and self-signed certificate for localhost, made by the JDK's keytool. */
    static File localhostKeys(File dir) throws Exception {
        File keys = new File(dir, "localhost.p12");
        // Runs the keytool of the running JDK, so the test needs a full JDK; a validity of two
        // days keeps the certificate current for the run.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD).start();
        // A nonzero exit code fails here, before any later step trips over a missing keystore
        // file.
        assertEquals(0, keytool.waitFor());
        return keys;
    }

    /** Makes the certificate in keys the only system root, or restores the default with null. */
    static void trustAsSystemRoots(File keys) {
        if (keys == null) {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        } else {
            System.setProperty("javax.net.ssl.trustStore", keys.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
    }

    @After
    public void restoreSystemRoots() {
        trustAsSystemRoots(null);
    }

    /** The trust manager that configure installs, read from Conscrypt, the test's TLS provider. */
    private static X509TrustManager configuredTrust() throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://localhost/").openConnection();
        AgentTls.configure(connection, RuntimeEnvironment.getApplication());
        // These are Conscrypt's private field names, so under another provider getDeclaredField
        // throws NoSuchFieldException.
        Object parameters = read(connection.getSSLSocketFactory(), "sslParameters");
        return (X509TrustManager) read(parameters, "x509TrustManager");
    }

    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String subject(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().getName();
    }

    @Test
    public void theBundledRootIsTrustedWhenTheSystemRootsRejectAChain() throws Exception {
        trustAsSystemRoots(localhostKeys(folder.getRoot()));
        X509TrustManager trust = configuredTrust();
        X509Certificate[] issuers = trust.getAcceptedIssuers();
        // The two issuers are the system store's one localhost entry, then the bundled root, so
        // both sets of anchors are combined.
        assertEquals(2, issuers.length);
        assertEquals("CN=localhost", subject(issuers[0]));
        assertEquals("CN=ISRG Root X1,O=Internet Security Research Group,C=US", subject(issuers[1]));
        // A chain of the bundled root alone passes the server check even though the system roots
        // here hold only localhost; a rejection would throw CertificateException.
        trust.checkServerTrusted(new X509Certificate[] {issuers[1]}, "RSA");
        // Client chains are checked against the system roots alone.
        assertThrows(CertificateException.class,
                () -> trust.checkClientTrusted(new X509Certificate[] {issuers[1]}, "RSA"));
    }
}
