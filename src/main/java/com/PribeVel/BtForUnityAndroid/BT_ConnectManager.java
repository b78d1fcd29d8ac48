/*
 * Owns a connected Bluetooth socket. Its thread reads the input stream and queues each chunk in
 * BT_Plugin.bufferData, telling Unity with NewInputData, while write sends bytes on the caller's
 * thread. cancel closes the streams and socket, empties the queue, and clears
 * BT_Plugin.isConnected and bt_connectManager. The reader ends either through the
 * inputStreamClosed flag or through the IOException from the closed stream.
 */
package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BT_ConnectManager extends Thread {
	private static final String TAG = "ExampleVendor.BT_ConManager";
	public BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	
	/**
	 * Volatile so that a flag set by cancel on another thread is seen by the polling loop.
	 */
	private volatile boolean inputStreamClosed;

		
	public BT_ConnectManager(BluetoothSocket socket) {
		this.inputStreamClosed = false;
	
		this.mmSocket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		
		 try {
			tmpIn = socket.getInputStream();
		} catch (IOException e) {
			 // A failure here leaves the stream null; the error is only logged.
			 Log.e(TAG, "Error occurred when creating input stream", e);
		}
		
		 try {
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			 Log.e(TAG, "Error occurred when creating output stream", e);
		}
		
		 mmInStream = tmpIn;
		 mmOutStream = tmpOut;
	}
	
    @Override
    public void run() {
    	byte[] inputData = new byte[0];
    	// cancel nulls the field, so the loop keeps the stream it started with.
    	final InputStream inStream = mmInStream;
    	
    	 while (true)
    	 {
             try {
            	 boolean isOk = false;
            	 // Poll until a chunk has been read and queued for Unity.
            	 while(true){
                     // The inner loop busy-polls available() with no wait, checking the cancel
                     // flag on each pass.
                     if(inputStreamClosed) break;
                     int num = inStream.available();
                     
                     // Trace: available() returns 5, so a new 5-byte array is read and isOk
                     // latches. Later passes skip reading and only retry the offer until the queue
                     // accepts it, so each chunk is queued and announced once.
                     if(num > 0 && !isOk) {
                     	inputData = new byte[num];
                     	inStream.read(inputData, 0, num);
                     	isOk = true;
                     }
                     // ConcurrentLinkedQueue is unbounded, so offer returns true and the inner
                     // loop ends on the same pass.
                     if(isOk && BT_Plugin.bufferData.offer(inputData) )
                     {
                     	UnityPlayer.UnitySendMessage("BluetoothForAndroid", "NewInputData", "");
                     	break;
                     }
            	 }
            	 // The outer loop has to check the flag too, since the inner break alone would
            	 // start another read cycle.
            	 if(inputStreamClosed) break;
            	 
             } 
             catch (IOException e) 
             {
             	Log.d(TAG, "Input stream was disconnected", e);
             	// Either the link dropped or cancel closed the stream. The thread just ends; it
             	// does not reset BT_Plugin state itself.
             	break;
             }
    	 }
    }
	
	  /* Call this from the main activity to send data to the remote device */
    public void write(byte[] bytes) {
        try {
            // Runs on the caller's thread. A failed write is only logged and the caller is not
            // told.
            mmOutStream.write(bytes);
        } catch (IOException e) {
        	 Log.e(TAG, "Error occurred when sending data", e);
        }
    }
    
    /* Call this from the main activity to shutdown the connection */
    public void cancel() {
    	
    	// The flag is set first, so the reader stops polling before the stream fields are cleared.
    	inputStreamClosed = true;
    	
    	if (mmInStream != null) {
			try { mmInStream.close(); } catch (Exception e) {
				Log.e(TAG, "Could not close the input stream", e);
			}
			mmInStream = null;
		}
    	
    	if (mmOutStream != null) {
    		try { mmOutStream.close();} catch (Exception e) {
    			Log.e(TAG, "Could not close the output stream", e);
    		}
    		mmOutStream = null;
    	}
    	
    		if (mmSocket != null) {
    			try { mmSocket.close();} catch (Exception e) {
    				Log.e(TAG, "Could not close the connect socket", e);
    			}
    			mmSocket = null;
    		}
    	
    	// Unread chunks from this connection are dropped.
    	BT_Plugin.bufferData.clear();
        BT_Plugin.isConnected = false;
        // With the static reference gone, BT_Plugin.Disconnect does nothing until a new connection
        // is made.
        BT_Plugin.bt_connectManager = null;
    }
}
