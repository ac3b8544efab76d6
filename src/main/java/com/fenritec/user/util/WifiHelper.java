package com.fenritec.user.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fenritec.user.vo.wifi.WifiConfig;

import java.util.List;

/**
 * Thin wrapper around WifiManager. Scan results arrive through the
 * WifiManager.SCAN_RESULTS_AVAILABLE_ACTION broadcast, which the caller registers for.
 */
public class WifiHelper {

    private WifiManager wifiManager;

    public WifiHelper(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void startWifiScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * True when WiFi is attached to a configured network.
     */
    public boolean isWifiConnected() {
        return wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    /**
     * Adds the network (WPA pre-shared key, or open when there is no password), enables it and
     * reconnects. Progress is reported through WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.
     */
    public void connectToNetwork(WifiConfig wifiConfig) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + wifiConfig.getSsid() + "\"";
        if (TextUtils.isEmpty(wifiConfig.getPassword())) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.preSharedKey = "\"" + wifiConfig.getPassword() + "\"";
        }

        int networkId = wifiManager.addNetwork(configuration);
        Logger.logDebug("Added network " + wifiConfig.getSsid() + ", id: " + networkId);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
