/*
 * Runs as an abstract Android service that binds to BeaconProcessService and passes its beacon
 * events on to subclass callbacks. onStartCommand builds one listener, whose methods forward to
 * the three abstract methods, and then starts the bind. When the connection arrives, the listener
 * is registered with the process service; onDestroy unregisters it and unbinds.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

abstract class MidarelBeaconService extends Service {



    /**
     * Set only in onStartCommand, so a non-null value in onDestroy means a bind was requested;
     * unbindService throws for a connection that was never bound.
     */
    private Context context;

    private MidarelBeaconManager.BeaconManagerListener beaconManagerListener;
    /**
     * Stays null until onServiceConnected runs, so each use checks it first.
     */
    private BeaconProcessService beaconProcessService;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start and binds again; the listener is built once, so the one that
        // was registered is the one onDestroy unregisters.
        context = this;
        if (beaconManagerListener == null) beaconManagerListener = new MidarelBeaconManager.BeaconManagerListener() {
            @Override
            public void onNewBeacon(Beacon beacon) {
                MidarelBeaconService.this.onNewBeacon(beacon);
            }

            @Override
            public void onGoneBeacon(Beacon beacon) {
                MidarelBeaconService.this.onGoneBeacon(beacon);
            }

            @Override
            public void onUpdateBeacon(ArrayList<Beacon> arrayList) {
                MidarelBeaconService.this.onUpdateBeacon(arrayList);
            }
        };
        bindBeaconProcessService();
        // Asks the system to recreate this service after its process is killed, which runs
        // onStartCommand again and binds anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The process service may outlive this one: it must stop calling this listener.
        if (beaconProcessService != null) {
            beaconProcessService.unregisterListener(beaconManagerListener);
        }
        if (context != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind to this service; it is only started.
        return null;
    }

    private void bindBeaconProcessService() {
        Intent intent = new Intent();
        intent.setClass(context, BeaconProcessService.class);
        // BIND_AUTO_CREATE creates the process service if it is not running; the connection is
        // reported later through serviceConnection.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    public abstract void onNewBeacon(Beacon beacon);

    public abstract void onGoneBeacon(Beacon beacon);

    public abstract void onUpdateBeacon(ArrayList<Beacon> arrayList);


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only when the process service runs in this process and returns its
            // own binder class.
            BeaconProcessService.BeaconProcessServiceBinder beaconProcessServiceBinder = (BeaconProcessService.BeaconProcessServiceBinder) iBinder;
            beaconProcessService = beaconProcessServiceBinder.getService();
            beaconProcessService.registerListener(beaconManagerListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (beaconProcessService != null) {
                beaconProcessService.unregisterListener(beaconManagerListener);
            }
        }
    };


}
