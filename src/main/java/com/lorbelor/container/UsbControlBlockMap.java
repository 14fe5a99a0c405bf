/*
 * Keeps a thread-safe map from a device key string to an open USB control block, so callers can
 * look up, register and release the handle for each connected device. Removing one entry or all
 * entries closes each block it finds before it drops the entry, so this map is responsible for
 * releasing the handles it holds. toString lists each stored block's device name, vendor id and
 * product id for debugging.
 */
package com.lorbelor.container;

import android.content.Context;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
* @功能描述: 存储当前所有连接的usb设备句柄映射表
* 以usbid为key保存UsbControlBlock，移除时调用该UsbControlBlock的close方法去释放系统占用的资源
*/
public class UsbControlBlockMap {

	/**
	 * A ConcurrentHashMap rejects null keys and values, so get, put or remove with a null usbid,
	 * or put with a null block, throws NullPointerException.
	 */
	private ConcurrentHashMap<String, USBMonitor.UsbControlBlock> mUsbControlBlockMap;

	private static final String TAG = UsbControlBlockMap.class.getSimpleName();

	public UsbControlBlockMap(Context context) {
		mUsbControlBlockMap = new ConcurrentHashMap<String, USBMonitor.UsbControlBlock>();
	}

	/**
	 * 通过usbid获取相应的UsbControlBlock存储对象
	 * @param usbid
	 * @return
	 */
	public UsbControlBlock getUsbControlBlock(String usbid) {
		return mUsbControlBlockMap.get(usbid);
	}

	/**
	 * 设置设备对应的UsbControlBlock句柄
	 * @param usbid
	 * @param usbControlBlock
	 */
	public void setUsbControlBlock(String usbid, UsbControlBlock usbControlBlock) {
		mUsbControlBlockMap.put(usbid, usbControlBlock);
	}

	/**
	 * 通过usbid 关闭并删除设备对应的UsbControlBlock句柄
	 * @param usbid
	 */
	public void removeUsbControlBlock(String usbid) {
		// The block is closed before its entry is removed. An unknown usbid closes nothing, and
		// the remove that follows has no effect.
		UsbControlBlock controlBlock = mUsbControlBlockMap.get(usbid);
		if (controlBlock != null) {
			controlBlock.close();
		}
		mUsbControlBlockMap.remove(usbid);
	}

	/**
	 * 删除所有USB设备的UsbControlBlock句柄
	 */
	public void deleteAllUsbControlBlock() {
		// If any close throws, the loop stops and clear is skipped. The exception is only printed,
		// so blocks after the failing one stay open and stay in the map.
		try {
			Collection<UsbControlBlock> collection = mUsbControlBlockMap.values();
			Iterator<UsbControlBlock> it = collection.iterator();
			while (it.hasNext()) {
				UsbControlBlock usbControlBlock = it.next();
				if (usbControlBlock != null) {
					usbControlBlock.close();
				}
			}
			mUsbControlBlockMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回记录的UsbControlBlock数量
	 * @return
	 */
	public int getUsbControlBlockMapCount() {
		return mUsbControlBlockMap.size();
	}

	@Override
	public String toString() {
		return "UsbControlBlockMap{" + dumpAllUsbControlBlock() +
				"}";
	}

	/**
	 * just for debug
	 * @return
	 */
	private String dumpAllUsbControlBlock() {
		// Returns an empty string for an empty map, and the exception's message if reading an
		// entry fails.
		String printValue = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();
			Collection<UsbControlBlock> collection = mUsbControlBlockMap.values();
			Iterator<UsbControlBlock> it = collection.iterator();
			while (it.hasNext()) {
				UsbControlBlock temp = it.next();
				// Each entry adds a segment ending in a comma, for example "id=
				// X,vid=1234,pid=5678,". Because of this, the whole dump always ends with a
				// trailing comma.
				stringBuilder.append(String.format("id= %s,vid=%d,pid=%d,",temp.getDeviceName(),
						temp.getVenderId(), temp.getProductId()));
			}
			printValue = stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			printValue = e.getMessage();
		}
		return printValue;
	}

}
