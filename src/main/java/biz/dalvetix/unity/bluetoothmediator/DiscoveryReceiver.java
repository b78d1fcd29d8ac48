/*
 * Handles Bluetooth discovery broadcasts for a BluetoothMediator by writing its device sets
 * directly. A start broadcast rebuilds the sets, each found broadcast may forward a device
 * description to Unity, and a finish broadcast is passed back to the mediator.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import biz.dalvetix.unity.bluetoothmediator.unity.UnityMessenger;

import java.util.LinkedHashSet;

final class DiscoveryReceiver extends BroadcastReceiver {

    private BluetoothMediator mediator;


    DiscoveryReceiver(BluetoothMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every broadcast, including discovery start and finish, is dropped while the mediator
        // reports Bluetooth unavailable.
        if (!mediator.isBluetoothAvailable()) return;

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            boolean isNewlySeenDevice = mediator.seenDevices.add(device);
            // Both adds run before the test, so a bonded device already in seenDevices is still
            // reported the first time it enters foundDevices during a discovery.
            boolean isNewlyFoundDevice = mediator.foundDevices.add(device);

            boolean isNewDevice = isNewlySeenDevice | isNewlyFoundDevice;

            if (isNewDevice) {

                UnityMessenger.sendUnityMessage("onBluetoothDiscoveryDeviceFound", BluetoothDeviceUtils.describeDevice(device));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            mediator.bondedDevices =
                    new LinkedHashSet<BluetoothDevice>(BluetoothMediator.bluetoothAdapter
                            .getBondedDevices());
            mediator.seenDevices =
                    new LinkedHashSet<BluetoothDevice>(mediator.bondedDevices);
            // Emptying foundDevices lets each device be reported again in the next discovery.
            mediator.foundDevices = new LinkedHashSet<BluetoothDevice>();

            UnityMessenger.sendUnityMessage("onBluetoothDiscoveryStarted", "1");
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            mediator.onDiscoveryFinished();
        }
    }

}
