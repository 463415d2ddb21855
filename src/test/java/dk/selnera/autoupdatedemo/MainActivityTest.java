package dk.selnera.autoupdatedemo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // nothing listens on port 9 here: the version check finds no server
    private static final String NO_SERVER = "http://127.0.0.1:9/autoupdate/";

    @Test
    public void launchShowsInstalledVersionAndHidesUpdateButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().updateVersion = NO_SERVER + "version.json";
        MainActivity activity = controller.setup().get();

        assertEquals("ver: 18 4.0.18", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.updateButton).getVisibility());
    }
}
