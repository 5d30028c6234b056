/*
 * Launches MidarelActivity under Robolectric with native graphics and checks its three button
 * labels. It saves a rendering of the screen to a PNG, then clicks Test and Start and checks the
 * log and the manager's binding. The manager singleton is reset after each test, so a later test
 * never sees this activity.
 */
package com.midarel.beacon.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.midarel.beacon.kit.app.MidarelActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidarelActivityTest {

    @After
    public void tearDown() {
        KitTestSupport.resetManager();
    }

    /**
     * The launch: the layout inflates with three worded buttons and the screen is saved under
     * target/ (README); Test logs; Start, with the activity as the listener, binds
     * BeaconProcessService.
     */
    @Test
    public void launchShowsButtonsAndStartBindsTheProcessService() throws Exception {
        // setup() takes the activity through create, start and resume and lays out its views, so
        // the decor view has a size to draw.
        MidarelActivity activity = Robolectric.buildActivity(MidarelActivity.class).setup().get();

        Button start = activity.findViewById(R.id.btn_start_service);
        Button test = activity.findViewById(R.id.btn_test);
        assertEquals("Start", start.getText().toString());
        assertEquals("Test", test.getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.btn_stop_service)).getText().toString());
        // Drawing yields real pixels only because the class uses NATIVE graphics mode.
        saveScreen(activity.getWindow().getDecorView(), new File("target/midarel-activity.png"));

        test.performClick();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.type == Log.VERBOSE && log.msg.equals("test btn press")));

        // Bluetooth is switched on before Start is clicked.
        shadowOf(KitTestSupport.adapter()).setEnabled(true);
        start.performClick();
        // The bind finishes through work posted to the main looper, so the looper is idled before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        MidarelBeaconManager manager = MidarelBeaconManager.getInstance(activity);
        assertEquals(activity, manager.getBeaconManagerListener());
        assertTrue(manager.isBound());
    }

    private static void saveScreen(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ if it is absent. The PNG is overwritten on every run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
