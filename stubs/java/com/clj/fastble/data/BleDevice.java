/* Stand-in for FastBle (com.clj.fastble), which the registry does not serve: written from this app's calls. */
package com.clj.fastble.data;

/**
 * A found device in plain fields, so that it survives a Gson round trip; BleManager gets the
 * BluetoothDevice back from the adapter by its MAC.
 */
public class BleDevice {
    private final String name;
    private final String mac;
    private final int rssi;

    /**
     * FastBle builds its BleDevice from a BluetoothDevice instead of name and MAC.
     */
    public BleDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }
}
