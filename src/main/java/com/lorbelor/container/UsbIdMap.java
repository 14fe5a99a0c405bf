/*
 * Keeps a thread-safe map from a device key string to the vendor and product id pair of each
 * connected USB device. addDeviceList rebuilds the whole map from the system's device list. Single
 * entries can also be set, read and removed by key, and the map can be cleared. Unlike the
 * control-block map, removal here only drops entries and releases nothing.
 */
package com.lorbelor.container;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.UsbId;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
* @功能描述: 存储当前所有连接的usb设备映射表
* 以usbId的String为key，以usb的VendorId和ProductId作为value进行保存和查询的容器
*/
public class UsbIdMap {

	/**
	 * ConcurrentHashMap lets readers run alongside writers, but a reader can still see the map
	 * part way through an addDeviceList rebuild.
	 */
	private ConcurrentHashMap<String, USBMonitor.UsbId> mUsbIdMap;

	private static final String TAG = UsbIdMap.class.getSimpleName();

	public UsbIdMap() {
		mUsbIdMap = new ConcurrentHashMap<String, USBMonitor.UsbId>();
	}

	/**
	 * 通过usbid获取相应的UsbId存储对象
	 * @param usbid
	 * @return
	 */
	public UsbId getUsbId(String usbid) {
		return mUsbIdMap.get(usbid);
	}

	/**
	 * 设置设备对应的UsbId句柄
	 * @param usbid
	 * @param usbId
	 */
	public void setUsbId(String usbid, UsbId usbId) {
		// ConcurrentHashMap throws NullPointerException for a null usbid or usbId.
		mUsbIdMap.put(usbid, usbId);
	}

	/**
	 * 通过usbid 删除设备对应的UsbId句柄
	 * @param usbid
	 */
	public void removeUsbId(String usbid) {
		// Removing a key that is not stored has no effect; a null key throws NullPointerException.
		mUsbIdMap.remove(usbid);
	}

	/**
	 * 返回记录的UsbId数量
	 * @return
	 */
	public int getUsbIdMapCount() {
		return mUsbIdMap.size();
	}

	/**
	 * 加载已连接上的设备列表，先清空原有记录
	 * @param deviceList
	 */
	public synchronized void addDeviceList(List<UsbDevice> deviceList) {
		mUsbIdMap.clear();
		for (UsbDevice usbDevice : deviceList) {
			mUsbIdMap.put(UsbId.usbidConvertToKeyString(usbDevice), new UsbId(usbDevice.getVendorId(), usbDevice.getProductId()));
		}
	}

	@Override
	public String toString() {
		return "UsbIdMap{" + dumpAllUsbId() +
				"}";
	}

	/**
	 * 删除所有USB设备的UsbId句柄
	 */
	public void deleteAllUsbId() {
		mUsbIdMap.clear();
	}

	/**
	 * just for debug
	 * @return
	 */
	public String dumpAllUsbId() {
		// Returns an empty string for an empty map; otherwise each entry appears as
		// "vid=…,pid=…,". If reading an entry fails, the exception's message is returned instead.
		String printValue = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();
			Collection<UsbId> collection = mUsbIdMap.values();
			Iterator<UsbId> it = collection.iterator();
			while (it.hasNext()) {
				UsbId temp = it.next();
				stringBuilder.append(String.format("vid=%d,pid=%d,",temp.getVid(), temp.getPid()));
			}
			printValue = stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			printValue = e.getMessage();
		}
		return printValue;
	}

}
