/*
 * Links BeaconProcessService to BeaconService: once bound, it stores the scanning service on its
 * owner and registers a BeaconCallbackBridge, so each reported beacon collection reaches the
 * owner's cache through updateCache.
 */
package com.midarel.beacon.kit;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class BeaconServiceConnection implements ServiceConnection{
    BeaconProcessService service;

    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
        BeaconService.BeaconBinder binder = (BeaconService.BeaconBinder) rawBinder;

        this.service.beaconService = binder.getService();
        this.service.beaconListener = new BeaconCallbackBridge(this);
        // The bridge is stored first so the same instance is kept on the owner.
        this.service.beaconService.setBeaconListener(this.service.beaconListener);

    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {

    }

    BeaconServiceConnection(BeaconProcessService service) {
        this.service = service;
    }
}
