// Stand-in for the app's remote servers: starts StubServer once before the test run (surefire
// listener), so the app's JVM reaches it through the hosts file and the trust store.
import java.net.URL;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
        // One request sets up the JDK's TLS classes now, before Robolectric puts its own security
        // provider first; the server's TLS fails if they are first set up under that provider.
        new URL("https://127.0.0.1:" + StubServer.httpsPort() + "/__stub/ping").openStream().close();
    }
}
