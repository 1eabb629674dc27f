/*
 * testFinished looks at every live thread every 25 ms and counts rounds in a row in which no
 * Volley or Glide thread is RUNNABLE or BLOCKED. Two quiet rounds in a row end the wait, and any
 * busy round resets the count. After 10 s it returns anyway, without failing the test.
 */
package app.belvira.leather;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * After each test, waits until the app's Volley and Glide threads are idle. A reply that reaches
 * the main looper while Robolectric sets up the next test runs before that test has its
 * application, and fails it; one that arrives now is dropped with the old test's messages.
 * Registered as surefire's JUnit "listener" property in pom.xml.
 */
public class QuietListener extends RunListener {
    @Override
    public void testFinished(Description description) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quietChecks = 0;
        while (quietChecks < 2 && System.currentTimeMillis() < end) {
            // Example: the checks go busy, quiet, busy, quiet, quiet. The wait ends after the
            // fifth check, about 125 ms in.
            quietChecks = busy() ? 0 : quietChecks + 1;
            Thread.sleep(25);
        }
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean worker = thread.getClass().getName().startsWith("com.android.volley.")
                    || thread.getName().startsWith("glide-");
            Thread.State state = thread.getState();
            // Waiting and timed-waiting threads count as idle, so a worker parked on its empty
            // queue does not hold up the run.
            if (worker && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }
}
