/*
 * Declares the Bluetooth operations that UnityBluetoothBridge forwards one-to-one: adapter setup,
 * discovery, bonding, connection checks, connecting and disconnecting by socket id, and sending a
 * command string.
 */
package se.brabevan.ex.plugin.bluetooth;

/**
 * The Bluetooth calls that UnityBluetoothBridge hands on to the service.
 */
interface IBluetoothService {

    void initBluetooth();

    boolean startDiscovery();

    boolean cancelDiscovery();

    boolean isDiscovering();

    boolean createBond(String deviceAddress);

    String returnBondedDevices();

    boolean checkIfConnected(String deviceAddress);

    boolean connectDevice(String deviceAddress, int socketId);

    boolean disconnectDevice(String deviceAddress, int socketId);

    boolean sendCommand(String msg, int socketId);
}
