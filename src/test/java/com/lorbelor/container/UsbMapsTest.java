/*
 * Robolectric tests for UsbIdMap and UsbControlBlockMap. device builds a UsbDevice from a path
 * name, vendor id and product id. block wraps a device in a UsbControlBlock whose close is
 * recorded in closed, so tests can see which blocks a map closed and in what order. The tests
 * check that loading a device list replaces earlier entries, that devices with the same ids share
 * one key, and that removing or clearing control blocks closes them.
 */
package com.lorbelor.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.USBMonitor.UsbId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbMapsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<UsbControlBlock> closed = new ArrayList<>();

    static UsbDevice device(String name, int vid, int pid) {
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private UsbControlBlock block(UsbDevice device) {
        return new UsbControlBlock(context, device) {
            @Override
            public synchronized void close() {
                // The block is recorded before the superclass close runs, so it counts even if
                // that call throws.
                closed.add(this);
                super.close();
            }
        };
    }

    @Test
    public void usbIdMapLoadsAttachedDevices() {
        UsbIdMap map = new UsbIdMap();
        map.setUsbId("old", new UsbId(1, 1));
        UsbDevice camera = device("/dev/bus/usb/001/002", 0x0c45, 0x6366);
        map.addDeviceList(Arrays.asList(camera, device("/dev/bus/usb/001/003", 0x046d, 0x0825)));

        assertEquals(2, map.getUsbIdMapCount());
        // The "old" entry is gone, so addDeviceList replaces the map's contents rather than adding
        // to them.
        assertNull(map.getUsbId("old"));
        UsbId id = map.getUsbId(UsbId.usbidConvertToKeyString(camera));
        assertEquals(0x0c45, id.getVid());
        assertEquals(0x6366, id.getPid());
        // The dump prints ids in decimal: 0x0c45 is 3141 and 0x6366 is 25446.
        assertTrue(map.dumpAllUsbId().contains("vid=3141,pid=25446,"));

        map.removeUsbId("unknown");
        // Removing a key that is not there leaves the count unchanged.
        assertEquals(2, map.getUsbIdMapCount());
        map.removeUsbId(UsbId.usbidConvertToKeyString(camera));
        assertEquals(1, map.getUsbIdMapCount());
        map.deleteAllUsbId();
        // An empty map dumps as an empty string.
        assertEquals("", map.dumpAllUsbId());
    }

    @Test
    public void devicesOfOneKindShareAKey() {
        UsbIdMap map = new UsbIdMap();
        map.addDeviceList(Arrays.asList(device("/dev/bus/usb/001/002", 5, 6), device("/dev/bus/usb/002/002", 5, 6)));
        // Two devices on different paths with vid 5 and pid 6 end up as one entry, so the key
        // depends on the ids and not on the path.
        assertEquals(1, map.getUsbIdMapCount());
    }

    @Test
    public void controlBlocksAreClosedWhenRemoved() {
        UsbControlBlockMap map = new UsbControlBlockMap(context);
        UsbControlBlock first = block(device("/dev/bus/usb/001/002", 1, 2));
        UsbControlBlock second = block(device("/dev/bus/usb/001/003", 3, 4));
        map.setUsbControlBlock("1#2", first);
        map.setUsbControlBlock("3#4", second);
        assertSame(first, map.getUsbControlBlock("1#2"));
        // toString lists each block's device name and ids.
        assertTrue(map.toString().contains("id= /dev/bus/usb/001/003,vid=3,pid=4,"));

        map.removeUsbControlBlock("unknown");
        assertEquals(2, map.getUsbControlBlockMapCount());
        // Removing an unknown key closes nothing.
        assertTrue(closed.isEmpty());

        map.removeUsbControlBlock("1#2");
        // Removing a key closes only the block stored under it.
        assertEquals(Arrays.asList(first), closed);
        assertNull(map.getUsbControlBlock("1#2"));

        map.deleteAllUsbControlBlock();
        // Clearing closes the remaining block, so closed now holds first and then second.
        assertEquals(Arrays.asList(first, second), closed);
        assertEquals(0, map.getUsbControlBlockMapCount());
    }
}
