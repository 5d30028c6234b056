/*
 * A screen with three buttons that starts and stops beacon scanning through MidarelBeaconManager
 * and receives its beacon callbacks. onCreate inflates the layout, builds a connection, wires the
 * buttons and then creates BatterySaveInBackground with the application. The manager field is set
 * only when start is pressed, so stop does nothing until start has run once.
 */
package com.midarel.beacon.kit.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.midarel.beacon.kit.BatterySaveInBackground;
import com.midarel.beacon.kit.Beacon;
import com.midarel.beacon.kit.R;
import com.midarel.beacon.kit.MidarelBeaconConnection;
import com.midarel.beacon.kit.MidarelBeaconManager;

import java.util.ArrayList;

public class MidarelActivity extends Activity implements View.OnClickListener, MidarelBeaconManager.BeaconManagerListener{

    private static final String TAG = "MainActivity";

    Button testButton;
    Button startButton;
    Button stopButton;

    MidarelBeaconManager iBeaconManager;
    BatterySaveInBackground batterySaveInBackground;
    /**
     * Stays null if its constructor throws in initCtrl, and nothing else in this class reads it.
     */
    MidarelBeaconConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_midarel);
        initCtrl();
        batterySaveInBackground = new BatterySaveInBackground(getApplication());
    }

    private void initCtrl() {
        // The exception is only printed, so setup goes on and the buttons are wired even when no
        // connection was made.
        try {
            connection = new MidarelBeaconConnection(this, null, null);
        } catch (MidarelBeaconConnection.MidarelException e) {
            e.printStackTrace();
        }

        startButton = findViewById(R.id.btn_start_service);
        startButton.setOnClickListener(this);
        testButton = findViewById(R.id.btn_test);
        testButton.setOnClickListener(this);
        stopButton = findViewById(R.id.btn_stop_service);
        stopButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; ids other than the three buttons fall through with no action.
        int btnId = v.getId();
        if (btnId == R.id.btn_start_service) {
            clickStartService();
        } else if (btnId == R.id.btn_test) {
            Log.v(TAG, "test btn press");
        } else if (btnId == R.id.btn_stop_service) {
            clickStopService();
        }
    }

    /**
     * 启动扫描服务
     */
    private void clickStartService() {
        // Runs on every start press, so a second press fetches the manager, registers this
        // listener and calls startService again.
        iBeaconManager = MidarelBeaconManager.getInstance(this);
        iBeaconManager.setBeaconManagerListener(this);
        try {
            iBeaconManager.startService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束sdk服务
     */
    private void clickStopService() {
        // Null until start is first pressed; stop before that is a no-op.
        if (iBeaconManager != null) {
            iBeaconManager.stopService();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Beacon events are received but not acted on here.
     */
    @Override
    public void onNewBeacon(Beacon beacon) {
    }

    @Override
    public void onGoneBeacon(Beacon beacon) {
    }

    @Override
    public void onUpdateBeacon(ArrayList<Beacon> beaconList) {
    }

}
