package prilavel.com.kateb;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KatebTest {

    @Test
    public void startsAndShowsTheSplashFirst() {
        AppDriver app = AppDriver.start();
        assertSame(app.kateb(), AppState.activity);
        assertTrue(app.current() instanceof PageGridView);
        assertSame(app.current(), app.kateb().currentScreen());
    }
}
