/*
 * Joins a Wi-Fi network described by SSID, security type, password and hidden flag, and reports
 * the outcome once through the callback. When Wi-Fi is already on, connect() goes straight to
 * addAndConnectToNetwork(). Otherwise it registers a state receiver, asks the system to switch
 * Wi-Fi on, and lets the receiver start the join when the ENABLED state arrives. The receiver
 * field is the only mutable state, and every path that reports a result first unregisters it.
 */
package com.valvanix.scandroid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.EmptyCheck;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.pro.R;

/**
 * Connect to wifi with given arguments
 *
 */
public class WifiConnector {

    private static final String TAG = WifiConnector.class.getSimpleName();

    private final String ssid;
    private final SecurityType securityType;
    private final String password;
    private final boolean hidden;
    private final WifiConnector.WifiConnectCallback callback;

    /**
     * Used both to register and to unregister the receiver, so the same Context serves both calls.
     * wifiManager is taken from the application context.
     */
    private final Context context;
    private final WifiManager wifiManager;

    /**
     * Set only while waiting for Wi-Fi to be switched on; it stays null when Wi-Fi was already
     * enabled, and is cleared once unregistered.
     */
    private WifiStateReceiver stateReceiver;


    /**
     * Constructor
     *
     * @param context
     *      context
     * @param securityType
     *      securityType
     * @param ssid
     *      ssid
     * @param password
     *      password
     * @param hidden
     *      hidden
     * @param callback
     *      callback
     */
    public WifiConnector(Context context, SecurityType securityType, String ssid, String password,
                         boolean hidden, WifiConnectCallback callback){
        this.context = context;
        this.securityType = securityType;
        this.ssid = ssid;
        this.password = password;
        this.hidden = hidden;
        this.callback = callback;
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }


    /**
     * WifiStateReceiver 등록 해제
     */
    private void unregisterStateReceiver(){
        // Cleared after unregistering, so a later call does not unregister the same receiver again.
        if(stateReceiver != null){
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }


    /**
     * Wifi 연결 과정 수행 메서드
     */
    private void maybeEnableWifi(){
        Logger.verbose(TAG, "maybeEnableWiFi");
        // If setWifiEnabled(true) is refused, the just-registered receiver is removed before the
        // error so it cannot later start a join. When the request is accepted, this method returns
        // and the join waits for the broadcast.
        if(!wifiManager.isWifiEnabled()){
            stateReceiver = new WifiStateReceiver();
            context.registerReceiver(stateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            if(!wifiManager.setWifiEnabled(true)){
                unregisterStateReceiver();
                callback.onError(new IllegalStateException(context.getString(R.string.warning_wifi_network_add_failure)));
            }

        }
        else{
            addAndConnectToNetwork();
        }
    }


    /**
     * 네트워크 추가
     */
    private void addAndConnectToNetwork(){
        Logger.verbose(TAG, "addAndConnectToNetwork");
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects quoted strings for text SSIDs and keys, so an SSID of Home is
        // stored as "Home" with the quotes included.
        config.SSID = "\"" + ssid + "\"";
        // WEP uses key slot 0 with no key management and the WEP40 group cipher. WPA sets only the
        // pre-shared key, and NONE marks an open network by allowing no key management.
        switch(securityType){
            case WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case WPA:
                config.preSharedKey = "\"" + password + "\"";
                break;
            case NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        if(hidden){
            config.hiddenSSID = true;
            Logger.debug(TAG, "HIDDEN");
        }

        // Start WiFi Connection Process
        int networkId = wifiManager.addNetwork(config);
        // addNetwork() returns -1 when the system rejects the configuration, and that is reported
        // as an error.
        if(networkId == -1){
            unregisterStateReceiver();
            callback.onError(new IllegalStateException(context.getString(R.string.warning_wifi_network_add_failure)));
        }
        else{
            // The code disconnects, enables the new network with true so other networks are
            // disabled, then reconnects. The three booleans are only logged, so success is
            // reported once these calls return, not when the link is up.
            boolean bDisconnect = wifiManager.disconnect();
            Logger.debug(TAG, "bDisconnect: " + bDisconnect);
            boolean bEnableNetwork = wifiManager.enableNetwork(networkId, true);
            Logger.debug(TAG, "bEnableNetwork: " + bEnableNetwork);
            boolean bReconnect = wifiManager.reconnect();
            Logger.debug(TAG, "bReconnect: " + bReconnect);

            // Unregistering here stops later ENABLED broadcasts from adding the network a second
            // time.
            unregisterStateReceiver();
            callback.onSuccess(true);
        }
    }


    /**
     * Wifi 연결 실시
     */
    public void connect(){
        maybeEnableWifi();
    }


    /**
     * SecurityType
     */
    public enum SecurityType {
        WEP,
        WPA,
        NONE;

        public static SecurityType fromString(String s){
            // Matching ignores case, so "wpa" gives WPA. Null, empty or unknown strings such as
            // "WPA2" fall back to NONE.
            if(!EmptyCheck.isEmpty(s)){
                s = s.toUpperCase();
                for(SecurityType type : SecurityType.values()){
                    if(type.name().equals(s)){
                        return type;
                    }
                }
            }
            return SecurityType.NONE;
        }
    }


    /**
     * 연결 결과 인터페이스
     */
    public interface WifiConnectCallback extends Callback<Boolean> {
    }


    /**
     * WiFi Receiver
     */
    private class WifiStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            // A missing state extra reads as WIFI_STATE_UNKNOWN. Only ENABLED acts, by starting
            // the join, and the other states are just logged.
            switch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)){
                case WifiManager.WIFI_STATE_ENABLED:
                    Logger.debug(TAG, "WIFI STATE ENABLED");
                    addAndConnectToNetwork();
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Logger.debug(TAG, "WIFI STATE ENABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    Logger.debug(TAG, "WIFI STATE DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Logger.debug(TAG, "WIFI STATE DISABLED");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Logger.debug(TAG, "WIFI STATE UNKNOWN");
                    break;
                default:
                    break;
            }
        }
    }

}
