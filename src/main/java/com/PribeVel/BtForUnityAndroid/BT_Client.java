/*
 * Client side of an RFCOMM Bluetooth connection, run on its own thread. The constructor creates a
 * socket for the device and service UUID. run cancels discovery, makes at most two connect
 * attempts, then hands the socket to a new BT_ConnectManager stored in BT_Plugin. Unity's
 * BluetoothForAndroid object is told of each stage, and the shared
 * BT_Plugin.attemptConnectToServer flag is cleared on both success and failure.
 */
package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.UUID;

public class BT_Client extends Thread {
	private static final String TAG = "ExampleVendor.BT_Client";

    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;
	public boolean isOk;
	
	
    public BT_Client( BluetoothDevice device, String MY_UUID)
    {
    	// Sent from the constructor, so it runs on the creating thread before the socket exists.
    	UnityPlayer.UnitySendMessage("BluetoothForAndroid", "AttemptConnectToServer", "");

        BluetoothSocket tmp = null;
        mmDevice = device;

        try
        {
            // MY_UUID is the app's UUID string, also used by the server code
            tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));           
        }
		catch (IOException e)
		{	
			Log.e(TAG, "Socket's create() method failed", e);        
		}
        catch(NullPointerException e)
        {
        	// A null device or UUID string lands here. For example, when the device picker
        	// delivers no device, Unity gets FailConnectToServer right away. The IOException path
        	// sends no message.
        	Log.e(TAG, "NullPointerException ", e);   
        	UnityPlayer.UnitySendMessage("BluetoothForAndroid", "FailConnectToServer", "");
        	tmp = null;
        }

        mmSocket = tmp;
        // isOk stays false whenever socket creation failed, and run then only cleans up.
        if(mmSocket != null) this.isOk = true;
    }

    @Override
    public void run() {
        // An ongoing discovery scan slows a connection attempt, so it is stopped first.
        if(BT_Plugin.mBluetoothAdapter.isDiscovering())
        {
        	BT_Plugin.mBluetoothAdapter.cancelDiscovery();
        }
        
        // Without a socket the thread ends here: cancel clears the pending attempt, and no further
        // Unity message is sent.
        if(!isOk) {
        	cancel();
        	return;
        }
        
        int tryCount = 0;
           
        while(!TryConnect()  ) {
        	tryCount++;
        	// Trace: the first failure sets tryCount to 1 and retries; the second sets it to 2,
        	// reports failure and closes the socket. So connect is called at most twice.
        	if(tryCount == 2) {
        		UnityPlayer.UnitySendMessage("BluetoothForAndroid", "FailConnectToServer", "");
        		cancel();
				return;
        	}       		
        }
        
        UnityPlayer.UnitySendMessage("BluetoothForAndroid", "DeviceConnected", "");
        // The manager takes ownership of the socket from here on; this thread ends after setting
        // the shared flags.
        BT_Plugin.bt_connectManager = new BT_ConnectManager(mmSocket);      
        BT_Plugin.bt_connectManager.start();
        BT_Plugin.isConnected = true;
        BT_Plugin.attemptConnectToServer = false;
       
    }
    
    boolean TryConnect() {
		try{
			mmSocket.connect();
			return true;
		  } catch (IOException connectException) {
			Log.e(TAG, "Unable to connect; close the socket and return", connectException);
			return false;
		  }	     
    }

    /**
     * Works with a null socket and always clears attemptConnectToServer, so a new connection
     * attempt can be made afterwards.
     */
    public void cancel() {
        try {
        	if(mmSocket != null)
        		mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close the client socket", e);
        }
        BT_Plugin.attemptConnectToServer = false;
    }
}
