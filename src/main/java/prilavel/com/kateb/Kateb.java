package prilavel.com.kateb;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's only activity.
 */
public class Kateb extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.activity = this;
        Thread.currentThread().setName("event-thread");
    }
}
