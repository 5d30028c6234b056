/*
 * Process-wide singleton that connects an app to BeaconProcessService. getInstance keeps an
 * application context, and setBeaconManagerListener must be called before startService, which
 * binds the service. When the connection arrives, the listener is registered and beaconExitTime is
 * pushed. stopService unregisters the listener and unbinds. Static package-visible fields hold the
 * scan and timing defaults. BeaconService copies the four scan periods when its class loads, so
 * changes made here after that do not reach it.
 */
package com.midarel.beacon.kit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class MidarelBeaconManager {

    private static final String TAG = MidarelBeaconManager.class.getSimpleName();
    /**
     * Turns on the debug logs in startService and stopService.
     */
    protected static final boolean DEBUG = true;

    /**
     * Static, so it keeps the application context of the first getInstance call for the life of
     * the process.
     */
    protected static Context context = null;

    /**
     * Set in onServiceConnected and cleared in stopService; while it is null, isBound returns
     * false and setBackgroundMode does nothing.
     */
    BeaconProcessService beaconProcessService = null;
    private BeaconManagerListener beaconManagerListener;
    private static MidarelBeaconManager instance;


    /**
     * The scan periods are used by BeaconService as Handler.postDelayed delays, in milliseconds.
     */
    static volatile long foregroundScanPeriod = 1100l;
    static volatile long foregroundBetweenScanPeriod = 0l;

    static volatile long backgroundScanPeriod = 10000l;
    static volatile long backgroundBetweenScanPeriod = 300000l;

    static volatile long updateBeaconPeriod = 1000l;

    /**
     * 1000 × 8 = 8000. The value is pushed to the service only when a connection arrives.
     */
    static volatile long beaconExitTime = 1000l * 8;

    /*--interface section--*/

    /**
     * 获取本类实例，必须在调用本类实例前调用此方法进行实例初始化操作
     * @return MidarelBeaconManager
     */
    public static MidarelBeaconManager getInstance(Context mContext) {
        // A null context returns null instead of throwing, so callers must check the result.
        if(mContext == null)
            return null;
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new MidarelBeaconManager(mContext);
        }
        return instance;
    }

    /**
     * 构造函数，只有{@link #getInstance(Context)}调用此方法
     */
    private MidarelBeaconManager(Context mContext) {
        // The application context is stored, not the one passed in, so the static field keeps no
        // Activity alive.
        this.context = mContext.getApplicationContext();
    }

    /**
     * 设置Beacon管理监听接口，只有在设置了监听接口后，才能启动后台服务
     */
    public void setBeaconManagerListener(BeaconManagerListener beaconManagerListener) {
        this.beaconManagerListener = beaconManagerListener;
    }

    /**
     * 查询当前服务是否和后台服务已经绑定成功
     * @return true if bounded.
     */
    final boolean isBound(){
        // Asks the service for its own flag rather than reading the local bound field.
        if(beaconProcessService!=null)
            return beaconProcessService.isBound();
        return false;
    }

    /**
     * 调整程序后台模式，目前在切换到后台模式的时候会将周期扫描参数调高以减轻手机负担
     * @param backgroundMode true for background
     */
    final void setBackgroundMode(boolean backgroundMode) {
        if(beaconProcessService!=null)
            beaconProcessService.setBackgroundMode(backgroundMode);
    }

    /**
     * 如果Beacon监听服务没有绑定，则向安卓平台请求绑定后台服务
     * @see MidarelBeaconManager#BeaconManagerListener
     */
    public void startService() {
        if (DEBUG)
            Log.d(TAG, "startService");
        // Without a listener this returns silently and no bind is requested.
        if (beaconManagerListener == null) {
            return;
        }

        // bound becomes true only in onServiceConnected, so two calls made before the connection
        // arrives both call bindService with the same connection.
        if (!bound) {
            Intent beaconIntent = new Intent();
            beaconIntent.setClass(context,
                    BeaconProcessService.class);
            if (DEBUG) Log.d(TAG, "go to bind service");
            // 绑定到后台Beacon监听服务
            context.bindService(beaconIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 停止绑定Beacon监听服务，如果已经实现BeaconManagerListener接口，请勿随意调用此函数
     */
    public void stopService() {
        if (DEBUG) Log.d(TAG, "stopService");
        if (bound) {
            // The service may stay alive through another binding: it must stop calling this
            // listener, and a later start registers it anew.
            beaconProcessService.unregisterListener(beaconManagerListener);
            // Cleared before unbinding, so isBound and setBackgroundMode stop reaching the service
            // at once.
            beaconProcessService = null;
            context.unbindService(serviceConnection);
            // Cleared here because the platform does not call onServiceDisconnected for an
            // explicit unbind.
            bound = false;
        }
    }

    /*
     * boolean value indicate if beacon service is bound to.
     */
    boolean bound;

    /**
     * 安卓平台SystemService绑定接口，连接关闭时必要的资源释放工作
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName className) {
            // beaconProcessService is kept here, so setBackgroundMode and isBound still call the
            // old reference until stopService clears it.
            bound = false;
            if (beaconProcessService != null) {
                beaconProcessService.unregisterListener(beaconManagerListener);
            }
        }

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Assumes the binder comes from BeaconProcessService in this process; any other binder
            // type throws ClassCastException.
            BeaconProcessService.BeaconProcessServiceBinder binder = (BeaconProcessService.BeaconProcessServiceBinder) rawBinder;
            beaconProcessService = binder.getService();
            if (beaconProcessService != null) {
                beaconProcessService.registerListener(beaconManagerListener);
                // Sent once per connection, so later setBeaconExistTime calls take effect only on
                // the next connection.
                beaconProcessService.setBeaconExitTime(beaconExitTime);
            }
            bound = true;

        }
    };

    /*--设置Beacon刷新间隔--*/
    public void setUpdateBeaconPeriod(long updateBeaconPeriod) {
        // Writes the static field through this, so all users share one value.
        this.updateBeaconPeriod = updateBeaconPeriod;
    }

    /*--前台连续扫描模式蓝牙打开时间--*/
    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    /*--前台连续扫描模式蓝牙关闭时间--*/
    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    /*--后台扫描模式蓝牙打开时间--*/
    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    /*--后台扫描模式蓝牙关闭时间-*/
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    /*--Beacon消失判定时间-*/
    public void setBeaconExistTime(long beaconExitTime) {
        // Same static-field rule as the other setters; the new value reaches the service on the
        // next connect.
        this.beaconExitTime = beaconExitTime;
    }

    /* ------- ------- listener interface ------- ------- */

    /**
     * Beacon监听接口，使用SensoroBeaconManager.getInstance来实例化对象。<br/>
     * (1)在设置好监听接口后，使用{@link com.midarel.beacon.kit.MidarelBeaconManager#startService()}后台服务会和操作系统进行绑定动作。
     * <br/>(2)绑定成功后<br/>
     * BeaconManagerListener会回调{@link #onNewBeacon(Beacon)}接口表示找到新的Beacon，
     * 有时回调{@link #onGoneBeacon(Beacon)}接口表示Beacon离开当前区域，
     * 最新Beacon集合通过{@link #onUpdateBeacon(ArrayList)}接口回调。<br/>
     *
     * @see android.content.ServiceConnection
     * @see com.midarel.beacon.kit.Beacon
     */
    public interface BeaconManagerListener {

        /**
         * 当后台服务扫描到新的Beacon时回调此方法（本应用扫描Beacon周期可以设置）<br/>
         * 引用此方法不能频繁操作UI界面
         *
         * @param newBeacon 新扫描到的Beacon
         *
         * @see MidarelBeaconManager#setUpdateBeaconPeriod(long)
         */
        public void onNewBeacon(Beacon newBeacon);

        /**
         * 当后台服务旧扫描到的Beacon丢失后回调此接口，（本应用扫描Beacon周期可以设置）<br/>
         * 引用的接口不能过多进行界面操作。<br/>
         *
         * @param goneBeacon Beacon disappeared
         *
         * @see #onNewBeacon(Beacon)
         */
        public void onGoneBeacon(Beacon goneBeacon);

        /**
         * 当后台服务每隔指定时间扫描时回调此方法<br/>
         *
         * @param beacons Beacon retrieved in moment.
         */
        public void onUpdateBeacon(ArrayList<Beacon> beacons);
    }
}
