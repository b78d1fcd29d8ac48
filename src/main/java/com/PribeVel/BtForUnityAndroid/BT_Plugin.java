/*
 * Static entry point through which Unity drives Android Bluetooth. Initialize creates one
 * BT_Plugin with new, rather than launching it, and registers an adapter-state receiver on Unity's
 * current activity. The instance methods enable or disable the adapter, start a server, connect to
 * a device chosen in the system picker or given by address, send bytes and poll received chunks.
 * Static fields coordinate all threads: isConnected, attemptConnectToServer, bt_server and
 * bt_connectManager decide which actions are allowed, and bufferData carries data from the reader
 * thread to GetInputData. Results reach Unity as messages to BluetoothForAndroid.
 */
package com.PribeVel.BtForUnityAndroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BT_Plugin extends Activity {
	
	public static BluetoothAdapter mBluetoothAdapter;
	public static BT_Plugin btPlugin;
	public static BT_Server bt_server;
	public static BT_ConnectManager bt_connectManager;
	/**
	 * BT_Client sets isConnected on success and BT_ConnectManager.cancel clears it.
	 * attemptConnectToServer stays true while a client attempt is pending, which blocks a second
	 * attempt.
	 */
	public static boolean isConnected, attemptConnectToServer;
	public static Activity currentActivity;
	
	/**
	 * The reader thread adds to this queue while Unity's thread polls it, so it must be a
	 * concurrent queue.
	 */
	public static ConcurrentLinkedQueue<byte[]> bufferData = new ConcurrentLinkedQueue<byte[]>();
	private BroadcastReceiver deviceSelectedReceiver;
	
	/**
	 * Must run before any instance method, since they rely on the adapter and currentActivity. On
	 * a device without Bluetooth the adapter is null, btPlugin stays null and every call can be
	 * retried.
	 */
	public static void Initialize() {
		if(mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(btPlugin == null && mBluetoothAdapter != null)
		{
			btPlugin = new BT_Plugin();   
			// The activity is captured once, and all receivers and launched activities go through
			// it.
			currentActivity = UnityPlayer.currentActivity;
			btPlugin.ListenStateAdapter();
		}
	}
	
	
	/**
	 * Returns false before Initialize has succeeded, which turns most other methods into no-ops.
	 */
	public boolean IsEnabled() {
		if(btPlugin != null)
			return mBluetoothAdapter.isEnabled();
		else
			return false;
	}
	
	public void EnableBT() {
		
		if(!IsEnabled() && btPlugin != null) {
			// Only asks the user to enable Bluetooth and does not wait. BtAdapterEnabled reaches
			// Unity later through the state receiver.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			currentActivity.startActivity(enableBtIntent);
		}
	}
	
	public void DisableBT() {
		if(IsEnabled() && btPlugin != null){
			mBluetoothAdapter.disable();
		}		
	}	
	
	public void CreateServer(String MY_UUID) {
		// Refused while connected or while a server object is still referenced.
		if(IsEnabled() && bt_server == null && !isConnected) {
			
			bt_server = new BT_Server("myBtApp", MY_UUID);
			bt_server.start();
		}
	}
	
	public void StopServer() {
		if(bt_server != null)		
			bt_server.cancel();
	}
	
	public void ConnectToServer(final String MY_UUID) {
		// Only one connection path at a time: no connection, no server and no pending client
		// attempt.
		if(IsEnabled() && btPlugin != null && !isConnected && bt_server == null && !attemptConnectToServer) {
			// A picker closed without a selection left its receiver registered: the new one replaces it.
			if(deviceSelectedReceiver != null)
				currentActivity.unregisterReceiver(deviceSelectedReceiver);
			
			 BroadcastReceiver mReceiver = new BroadcastReceiver() {
				  @Override
				  public void onReceive(Context context, Intent intent) {
				    String action = intent.getAction();
				    // Fires only for a device the picker reports. If the picker is closed without
				    // a choice, the receiver stays registered.
				    if ("android.bluetooth.devicepicker.action.DEVICE_SELECTED".equals(action)) {
				      
				      BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				      if(btDevice != null) {
				    	  if(btDevice.getName() != null && btDevice.getAddress() != null)
				    		  UnityPlayer.UnitySendMessage("BluetoothForAndroid", "DeviceSelected", btDevice.getName() + "," + btDevice.getAddress());
				    	  else
				    		  UnityPlayer.UnitySendMessage("BluetoothForAndroid", "DeviceSelected", "noName,noAddress");
				      }
				      else
				      Log.e("ExampleVendor.BT_Plugin", "btDevice is null");
				      
				      // The flag is set and a client started even when btDevice is null. The
				      // client's constructor then reports FailConnectToServer, and its run calls
				      // cancel, which clears the flag.
				      attemptConnectToServer = true;
				      new BT_Client( btDevice, MY_UUID).start();
				      // One-shot: the receiver removes itself after the first selection.
				      currentActivity.unregisterReceiver(this);
				      deviceSelectedReceiver = null;
				    }
				  }
				};
				IntentFilter filter = new IntentFilter("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
				deviceSelectedReceiver = mReceiver;
				currentActivity.registerReceiver(mReceiver, filter);
				
				Intent intent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
				intent.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false);
				intent.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0);
				currentActivity.startActivity(intent);
				
				
		}
	
	}
	
	public void Disconnect(){
		if(bt_connectManager != null)
		{
			// Sent only while a manager exists. Because cancel clears bt_connectManager, a second
			// trigger such as both TURNING_OFF and ACL_DISCONNECTED produces a single message.
			UnityPlayer.UnitySendMessage("BluetoothForAndroid", "DeviceDisconnected", "");
			bt_connectManager.cancel();
		}
	}
	
	public void WriteMessage(byte[] msg) {
		// Writes are dropped silently when no connection is marked.
		if(BT_Plugin.isConnected) {
			
			bt_connectManager.write(msg);
		}
	}
	
	public byte[] GetInputData() {
		// Returns one chunk per call in arrival order, or null when the queue is empty.
		return bufferData.poll();
	}	
	
	private void ListenStateAdapter()
	{
	
		 BroadcastReceiver mReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();

			    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			      // A missing extra gives 0, which matches neither state tested below.
			      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			     
			      if(state == BluetoothAdapter.STATE_ON)
			    	   UnityPlayer.UnitySendMessage("BluetoothForAndroid", "BtAdapterEnabled", "");
			      // The server and connection are torn down before Unity hears that the adapter is
			      // off.
			      if(state == BluetoothAdapter.STATE_TURNING_OFF ) {
			    	   
			    	   StopServer();
			    	   Disconnect();
			    	   UnityPlayer.UnitySendMessage("BluetoothForAndroid", "BtAdapterDisabled", "");
			      }
			    }
			    
			    // The address is not checked, so a link loss from any device ends the current
			    // connection.
			    if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			    	Disconnect();
			    }
			  }
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			currentActivity.registerReceiver(mReceiver, filter);
	}
	
	public String[] GetBondedDevices() {
		if(IsEnabled()) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// Holds two slots per device, name then address. For example, two paired devices give
			// [name0, addr0, name1, addr1], a length of 4. When there are no devices or the
			// adapter is off, the result is the pair {"none", "none"}.
			String[] bondedDevicesInfo = new String [2 * pairedDevices.size()];
			if(pairedDevices.size() > 0)
			{
				int index = 0;
			    // Loop through paired devices
			    for (BluetoothDevice device : pairedDevices) {
			        // Add the name and address to an array
			        if(device != null) {
			        	if(device.getName() != null && device.getAddress() != null){
			        		bondedDevicesInfo[index] = device.getName();
			        		bondedDevicesInfo[index+1] = device.getAddress();
			        	}
			        	else {
			        		bondedDevicesInfo[index] = "noName";
			        		bondedDevicesInfo[index+1] = "noAddress";
			        	}
			        }
			        else {
			        	bondedDevicesInfo[index] = "noName";
		        		bondedDevicesInfo[index+1] = "noAddress";
		        	}
			        index = index+2;
			        
			    }		     
			    
			    return bondedDevicesInfo;
			}			
			else
				return new String[]{"none", "none"};					
		}
		else
			return new String[]{"none", "none"};
	}
	
	public void ConnectToServerByAddress(String uuid, String address)
	{
		if(IsEnabled() && btPlugin != null && !isConnected && bt_server == null && !attemptConnectToServer)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0)
			{				
				// Loop through paired devices
			    for (BluetoothDevice device : pairedDevices)
			    {
			    	// The match is exact and case-sensitive. With no match, nothing happens: no
			    	// Unity message, and the flag is unchanged.
			    	if(device.getAddress().equals(address))	{
			    		attemptConnectToServer = true;
			    		new BT_Client( device, uuid).start();
			    	}
			    }				
			}
		}
	}
	
	public void ConnectToServerByAddress(String[] args)
	{
		// The array form takes the UUID at index 0 and the address at index 1.
		ConnectToServerByAddress( args[0], args[1]); 
	}
	
	@Override
	protected void onDestroy() {
		// Only delegates to Activity; the receivers and threads are not touched here.
		super.onDestroy();		
	}
}
