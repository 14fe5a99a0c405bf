/*
 * Checks UsbDBManager's store of USB vendor and product id pairs through its public calls only.
 * Adding returns a positive value for a new pair and -1 for a pair already stored. Listing gives
 * the pairs in the order they were added, and the count and presence checks follow the contents.
 * Deleting returns how many records went, 0 for a pair never stored. Each test builds its manager
 * only after the database file is gone, so records never carry over between tests.
 */
package com.lorbelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.USBMonitor.UsbId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbDBManagerTest {

    private UsbDBManager manager;

    @Before
    public void setUp() {
        // The manager keeps its records in a fixed folder: start each test from no database.
        new File("/sdcard/examplevendor/usbdata/usb_database.db").delete();
        // Built after the delete, so the manager opens an empty database rather than one left by
        // an earlier test.
        manager = new UsbDBManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordsAreAddedListedCountedAndDeleted() {
        assertFalse(manager.hasUsbControlBlockItems());
        assertTrue(manager.addUsbControlBlockItem(new UsbId(0x1234, 0x0001)) > 0);
        assertTrue(manager.addUsbControlBlockItem(new UsbId(0x1234, 0x0002)) > 0);

        List<UsbId> items = manager.buildUsbControlBlockItems();
        assertEquals(2, items.size());
        assertEquals(0x1234, items.get(1).getVid());
        assertEquals(0x0002, items.get(1).getPid());
        assertEquals(2, manager.getUsbControlBlockItemsCount());
        assertTrue(manager.hasUsbControlBlockItems());

        assertEquals(1, manager.deleteUsbControlBlockItem(new UsbId(0x1234, 0x0001)));
        // Vendor 0x9999 was never added, so nothing matches, nothing is removed and the count
        // stays at 1.
        assertEquals(0, manager.deleteUsbControlBlockItem(new UsbId(0x9999, 0x0001)));
        assertEquals(1, manager.getUsbControlBlockItemsCount());
        assertEquals(0x0002, manager.buildUsbControlBlockItems().get(0).getPid());
    }

    @Test
    public void aPairAddedTwiceIsStoredOnce() {
        assertTrue(manager.addUsbControlBlockItem(new UsbId(7, 8)) > 0);
        assertEquals(-1, manager.addUsbControlBlockItem(new UsbId(7, 8)));
        assertEquals(1, manager.getUsbControlBlockItemsCount());
        assertEquals(1, manager.deleteUsbControlBlockItem(new UsbId(7, 8)));
        assertTrue(manager.buildUsbControlBlockItems().isEmpty());
    }
}
