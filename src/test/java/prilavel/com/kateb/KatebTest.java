package prilavel.com.kateb;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KatebTest {

    @Test
    public void startsAndPublishesTheActivity() {
        Kateb kateb = Robolectric.buildActivity(Kateb.class).setup().get();
        assertSame(kateb, AppState.activity);
    }
}
