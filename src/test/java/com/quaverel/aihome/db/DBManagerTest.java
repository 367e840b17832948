/*
 * Tests DBManager's storage of messages, devices and config on Robolectric's application context,
 * with initDb run before each test. Messages and config belong to the user key set by setUserKey,
 * so switching keys partway through a test shows the filtering by owner. selectMsg takes
 * comma-separated types and selectMsgByIds takes comma-separated ids. After a type has been
 * selected, hasNewMessage no longer reports it as new.
 */
package com.quaverel.aihome.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quaverel.aihome.db.model.DeviceModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // initDb runs before each test so that DBManager has a database on this application.
        DBManager.initDb(ctx);
    }

    private void insert(String type, String title) throws Exception {
        // childType is always set, because a message without it is not stored.
        DBManager.insertMsg(ctx, new JSONObject().put("msgType", type).put("childType", 1).put("title", title));
    }

    @Test
    public void messagesAreFilteredByOwnerTypeAndIds() throws Exception {
        // alice ends up with one alarm and one home message, and bob with one alarm.
        DBManager.setUserKey(ctx, "alice");
        insert("alarm", "a1");
        insert("home", "h1");
        DBManager.insertMsg(ctx, new JSONObject().put("msgType", "alarm")); // no childType: not stored
        DBManager.setUserKey(ctx, "bob");
        insert("alarm", "b1");
        DBManager.setUserKey(ctx, "alice");

        // alice has an unread alarm. Listing alarm and home returns only her 2 messages, not
        // bob's.
        assertTrue(DBManager.hasNewMessage(ctx).getBoolean("alarm"));
        assertEquals(2, DBManager.selectMsg(ctx, "alarm,home").length());
        JSONArray alarms = DBManager.selectMsg(ctx, "alarm");
        assertEquals(1, alarms.length());
        assertEquals("a1", alarms.getJSONObject(0).getString("title"));
        // After the selects, alarm no longer counts as new.
        assertFalse(DBManager.hasNewMessage(ctx).getBoolean("alarm"));

        int id = alarms.getJSONObject(0).getInt("id");
        // The unknown id 999 matches nothing, so one row comes back, and it is already marked
        // read.
        JSONArray byIds = DBManager.selectMsgByIds(ctx, id + ",999");
        assertEquals(1, byIds.length());
        assertEquals(1, byIds.getJSONObject(0).getInt("readStatus"));

        DBManager.userKey = null; // a fresh start: the paged list of all types loads the stored user itself
        // An empty type in the paged form with "10" lists both of alice's messages once her stored
        // key is loaded again.
        assertEquals(2, DBManager.selectMsg(ctx, "", "10").length());
    }

    @Test
    public void devicesListedAsOfflineAreAllMarkedOffline() throws Exception {
        // The id o'fan checks that an id containing a quote still matches in the comma-separated
        // list.
        for (String id : new String[]{"lamp7", "o'fan", "desk"}) {
            DeviceModel device = new DeviceModel();
            device.id = id;
            device.ip = "127.0.0.1";
            device.name = id;
            device.isOnline = 1;
            DBManager.updateDeviceOnline("u", device);
        }
        // Only lamp7 and o'fan go offline. desk stays online, and all three devices remain listed.
        DBManager.updateDeviceOffline("u", "lamp7,o'fan");
        JSONArray devices = DBManager.loadUserDevice("u");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            assertEquals(d.getString("id"), d.getString("id").equals("desk") ? 1 : 0, d.getInt("isOnline"));
        }
        assertEquals(3, devices.length());
    }

    @Test
    public void readStatusAndDeleteFollowIdsAndTypes() throws Exception {
        DBManager.setUserKey(ctx, "carol");
        insert("alarm", "a");
        insert("home", "h");
        // Marking type home as read leaves the alarm unread, which the loop below checks row by
        // row.
        DBManager.updateMsgTypeStatus(ctx, "home");
        JSONArray all = DBManager.selectMsg(ctx, "");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            assertEquals(m.getString("msgType").equals("home") ? 1 : 0, m.getInt("readStatus"));
        }
        int alarmId = DBManager.selectMsg(ctx, "alarm").getJSONObject(0).getInt("id");
        // updateMsgStatus takes its ids as a string and marks that one alarm read.
        DBManager.updateMsgStatus(String.valueOf(alarmId));
        assertEquals(1, DBManager.selectMsg(ctx, "alarm").getJSONObject(0).getInt("readStatus"));
        // The id list may contain spaces and ids that do not exist. The alarm is deleted and the
        // home message stays.
        DBManager.deleteMsg(alarmId + ", 12345");
        assertEquals(0, DBManager.selectMsg(ctx, "alarm").length());
        assertEquals(1, DBManager.selectMsg(ctx, "home").length());
    }

    @Test
    public void configIsKeptPerUser() throws Exception {
        DBManager.setUserKey(ctx, "dave");
        // A user with no saved config reads null.
        assertNull(DBManager.selectConfig(ctx));
        DBManager.updateConfig(ctx, new JSONObject().put("enabled", true));
        // erin sees no config even though dave saved one, and dave's config comes back once his
        // key is set again.
        DBManager.setUserKey(ctx, "erin");
        assertNull(DBManager.selectConfig(ctx));
        DBManager.setUserKey(ctx, "dave");
        assertTrue(DBManager.selectConfig(ctx).getBoolean("enabled"));
    }
}
