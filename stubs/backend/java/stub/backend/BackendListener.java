/*
 * Stand-in for the app's web backend, which cannot be had here: starts it (Backend) once, when the
 * test run starts. Registered as surefire's JUnit "listener" property in pom.xml.
 */
package stub.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Backend.start();
    }
}
