/*
 * Stand-in for USBMonitor of the outside USB camera library (no registry serves it):
 * only the nested types that this app calls, UsbId and UsbControlBlock.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Locale;

public final class USBMonitor {

	/**
	 * A device's vendor and product id.
	 */
	public static class UsbId {
		private final int mVid;
		private final int mPid;

		public UsbId(int vid, int pid) {
			mVid = vid;
			mPid = pid;
		}

		public int getVid() {
			return mVid;
		}

		public int getPid() {
			return mPid;
		}

		/**
		 * The key of a device: its vendor and product id, so devices of one kind share it.
		 */
		public static String usbidConvertToKeyString(UsbDevice device) {
			return String.format(Locale.US, "%d#%d", device.getVendorId(), device.getProductId());
		}
	}

	/**
	 * An opened device: holds the connection that UsbManager gave for it until close().
	 */
	public static class UsbControlBlock {
		private final UsbDevice mDevice;
		private UsbDeviceConnection mConnection;

		public UsbControlBlock(Context context, UsbDevice device) {
			mDevice = device;
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			mConnection = manager.openDevice(device);
		}

		public String getDeviceName() {
			return mDevice.getDeviceName();
		}

		public int getVenderId() {
			return mDevice.getVendorId();
		}

		public int getProductId() {
			return mDevice.getProductId();
		}

		public synchronized void close() {
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
		}
	}
}
