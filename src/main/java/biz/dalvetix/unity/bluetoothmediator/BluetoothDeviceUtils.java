/*
 * Holds public per-device fields plus static helpers that log to a fixed Android tag and flatten a
 * Bluetooth device into one delimited string.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

public final class BluetoothDeviceUtils {
	
	public BluetoothDevice device;
	public String address;
	public UUID uuid;
	public int state; 

	
	public static void logByClass(String message, Class<? extends Object> classObject)
	{
	    Log.d("LostPolygonABT", message);
	}
	
	public static void logByObject(String message, Object classObject)
	{
	    Log.d("LostPolygonABT", message);
	}
	

	/**
	 * Joins name, address and numeric bond state with the separator into three fields; a null name
	 * is appended as the text null.
	 */
	public static final String describeDevice(BluetoothDevice device) {

		String name = device.getName();

		String address = device.getAddress();

		String bondState = Integer.toString(device.getBondState());


		String[] fields = {name, address, bondState};
		String separator = "~~~#$%~~~";


		StringBuilder sb = new StringBuilder();
		sb.append(fields[0]);
		for (int i = 1; i < fields.length; i++) {
			sb.append(separator);
			sb.append(fields[i]);
		}

		return sb.toString();
	}


}
