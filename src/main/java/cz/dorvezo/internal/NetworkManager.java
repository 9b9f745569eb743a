/*
 * Reports the active network type to native code and holds two Wi-Fi locks, one for calls and one
 * for the connection. The constructor obtains the system services, creates both locks without
 * reference counting and registers a receiver for connectivity changes and a "vpn.connectivity"
 * broadcast. Each accepted broadcast classifies the network with detect and passes it to native
 * update. Lock and unlock methods check isHeld first, so repeated calls do nothing and log only on
 * a real change.
 */
package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.Network;

public final class NetworkManager
{
    public static final Log.Tag TAG = new Log.Tag(NetworkManager.class);

    private final ConnectivityManager mManager;
    private final WifiManager mWifiManager;

    private final WifiLock mCallLock;
    private final WifiLock mConnectionLock;

    private final ConnectivityReceiver mReceiver;

    public final class ConnectivityReceiver extends BroadcastReceiver
    {
        /**
         * The last VPN state that triggered an update; null until the first accepted VPN
         * broadcast.
         */
        private String mLastVpnState;

        protected ConnectivityReceiver()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("vpn.connectivity");

            AndroidUtil.getApplicationContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // VPN broadcasts pass only when the state changed and is CONNECTED or DISCONNECTING.
            // For example, CONNECTED then CONNECTED triggers once; a CONNECTING in between is
            // ignored without changing mLastVpnState, so a following CONNECTED is still treated as
            // a repeat.
            if(intent.getAction().equals("vpn.connectivity"))
            {
                // The connection_state extra must be present, since it is converted with toString
                // without a null check.
                String vpnState = intent.getSerializableExtra("connection_state").toString();
                if(vpnState.equals(mLastVpnState))
                {
                    Log.debug(TAG, "VPN state not changed");
                    return;
                }

                if(vpnState.equals("CONNECTED") || vpnState.equals("DISCONNECTING"))
                {
                    mLastVpnState = vpnState;
                }
                else
                {
                    return;
                }
            }

            update(detect());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected NetworkManager()
    {
        mManager = (ConnectivityManager) AndroidUtil.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) AndroidUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // High-performance Wi-Fi mode is available from API 12; older devices fall back to full
        // mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            mCallLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG + "/Call");
        }
        else
        {
            mCallLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + "/Call");
        }

        // Without reference counting, one release frees the lock regardless of how many acquires
        // came before.
        mCallLock.setReferenceCounted(false);

        mConnectionLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + "/Connection");
        mConnectionLock.setReferenceCounted(false);

        mReceiver = new ConnectivityReceiver();
    }

    /**
     * Only a connected active network counts: Wi-Fi maps to WiFi, and any other connected type
     * maps to Cellular. A null network or a state other than connected gives None.
     */
    protected Network detect()
    {
        Network network = Network.None;
        NetworkInfo info = mManager.getActiveNetworkInfo();
        if (info != null && NetworkInfo.State.CONNECTED == info.getState())
        {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                network = Network.WiFi;
            }
            else
            {
                network = Network.Cellular;
            }
        }

        return network;
    }
    
    private native void update(Network network);

    protected void lockCall()
    {
        if(! mCallLock.isHeld())
        {
            mCallLock.acquire();
            Log.info(TAG, "WiFi locked for call");
        }
    }

    protected void unlockCall()
    {
        if(mCallLock.isHeld())
        {
            mCallLock.release();
            Log.info(TAG, "WiFi unlocked for call");
        }
    }

    protected boolean isCallLocked()
    {
        return mCallLock.isHeld();
    }

    protected void lockConnection()
    {
        if(! mConnectionLock.isHeld())
        {
            mConnectionLock.acquire();
            Log.info(TAG, "WiFi locked for connection");
        }
    }

    protected void unlockConnection()
    {
        if(mConnectionLock.isHeld())
        {
            mConnectionLock.release();
            Log.info(TAG, "WiFi unlocked for connection");
        }
    }

    protected boolean isConnectionLocked()
    {
        return mConnectionLock.isHeld();
    }
}
