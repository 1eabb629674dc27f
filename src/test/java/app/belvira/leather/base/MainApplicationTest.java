/*
 * Confirms that the test runtime uses MainApplication and that, with no language saved, its
 * resources resolve in Persian.
 */
package app.belvira.leather.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belvira.leather.R;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsInPersianUntilAnotherLanguageIsSaved() {
        Context app = RuntimeEnvironment.getApplication();

        assertEquals(MainApplication.class, app.getClass());
        assertEquals("fa", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Reading a string resource shows that the Persian resources are in effect, not only the
        // configuration locale.
        assertEquals("چرم بلویرا", app.getString(R.string.app_name));
    }
}
