/*
 * Sends push receive broadcasts to the app, then checks what is stored through DBManager and which
 * notifications appear under the user's config. Each test starts with the database open and the
 * user key pushUser, so all messages and config belong to that user. alarmConfig builds one quiet
 * window that runs from a start hour to minute 59 of an end hour. The tests choose hours around
 * the current clock so that now falls inside or outside that window.
 */
package com.quaverel.aihome.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quaverel.aihome.db.DBManager;

import cn.jpush.android.api.JPushInterface;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DBManager.initDb(app);
        DBManager.setUserKey(app, "pushUser");
    }

    private void push(String type, JSONObject extras) {
        // Setting the package limits the broadcast to this app. Idling the main looper delivers it
        // before the asserts run.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_TYPE, type).putExtra(JPushInterface.EXTRA_EXTRA, extras.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown() {
        // Counts every notification posted so far in the test.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private static JSONObject alarm(String title) throws Exception {
        // In these tests the quiet window applies to this childType 3 alarm, while the childType 1
        // alarm below is shown regardless.
        return new JSONObject().put("msgType", "alarm").put("childType", 3).put("title", title).put("content", "c").put("objectid", "dev1");
    }

    private static JSONObject alarmConfig(int sh, int eh) throws Exception {
        // The window has daysmode 2 and type 1, no devices and no weeks, and runs from sh:00 to
        // eh:59.
        JSONObject window = new JSONObject().put("daysmode", 2).put("type", 1).put("devicelist", new JSONArray())
                .put("weeks", new JSONArray()).put("start", new JSONArray().put(sh).put(0)).put("end", new JSONArray().put(eh).put(59));
        return new JSONObject().put("enabled", true).put("alarm_enabled", true)
                .put("alarm", new JSONObject().put("enabled", true).put("list", new JSONArray().put(window)));
    }

    @Test
    public void aMessageIsStoredAndShownWithoutSettingsButNotWhenTheyAreOff() throws Exception {
        // With no saved config, the message is both stored and shown.
        push(JPushInterface.TYPE_MESSAGE, alarm("first"));
        assertEquals(1, DBManager.selectMsg(app, "alarm").length());
        assertEquals(1, shown());
        // With enabled false, the next alarm is still stored, but no new notification appears.
        DBManager.updateConfig(app, new JSONObject().put("enabled", false));
        push(JPushInterface.TYPE_MESSAGE, alarm("second"));
        assertEquals(2, DBManager.selectMsg(app, "alarm").length());
        assertEquals(1, shown());
    }

    @Test
    public void anAlarmInsideItsQuietWindowIsNotShownOutsideItIs() throws Exception {
        // A window from 0:00 to 23:59 covers every hour, so the alarm is not shown.
        DBManager.updateConfig(app, alarmConfig(0, 23));
        push(JPushInterface.TYPE_MESSAGE, alarm("quiet"));
        assertEquals(0, shown());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The one-hour window sits on the other half of the day. At 9 it runs from 13:00 to 14:59,
        // and at 15 from 1:00 to 2:59, so it never contains now.
        int start = hour < 12 ? 13 : 1;
        DBManager.updateConfig(app, alarmConfig(start, start + 1));
        push(JPushInterface.TYPE_MESSAGE, alarm("loud"));
        assertEquals(1, shown());
    }

    @Test
    public void aQuietWindowOverMidnightHoldsAfterMidnightAndAnAlarmOfAnotherKindIsShown() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The start comes after the end, so at 10 o'clock the window runs from 11:00 to 10:59,
        // wrapping past midnight and holding the current time.
        DBManager.updateConfig(app, alarmConfig(hour + 1, hour));
        push(JPushInterface.TYPE_MESSAGE, alarm("quiet"));
        assertEquals(0, shown());
        // The same alarm with childType 1 is shown despite the window.
        push(JPushInterface.TYPE_MESSAGE, alarm("offline").put("childType", 1));
        assertEquals(1, shown());
    }

    @Test
    public void aNoticeIsShownWithSettingsSavedUnlessItIsMarketingAndThatIsOff() throws Exception {
        // Notices are enabled with marketing switched off.
        DBManager.updateConfig(app, new JSONObject().put("enabled", true).put("notice_enabled", true)
                .put("notice", new JSONObject().put("marketing", false)));
        JSONObject notice = new JSONObject().put("msgType", "notice").put("childType", 1).put("title", "t").put("content", "c");
        push(JPushInterface.TYPE_MESSAGE, notice);
        assertEquals(1, shown());
        // The childType 5 notice is the marketing kind, so with marketing off the count stays at
        // 1.
        push(JPushInterface.TYPE_MESSAGE, notice.put("childType", 5));
        assertEquals(1, shown());
    }

    @Test
    public void aRemindIsAlwaysShownAndItsSoundIsNotStored() throws Exception {
        // Settings that are off do not stop a remind. Its extands with cueSoundIndex is dropped
        // when the message is stored.
        DBManager.updateConfig(app, new JSONObject().put("enabled", false));
        push(JPushInterface.TYPE_MESSAGE, new JSONObject().put("msgType", "remind").put("childType", 1).put("title", "t")
                .put("content", "c").put("extands", new JSONObject().put("cueSoundIndex", 0)));
        assertEquals(1, shown());
        assertTrue(DBManager.selectMsg(app, "remind").getJSONObject(0).isNull("extands"));
    }

    @Test
    public void childType14NotificationBroadcastsTheRemoteLogout() throws Exception {
        // A notification-type push with childType 14 broadcasts REMOTE_NOTI_LOGOUT, and the
        // message is still stored.
        push(JPushInterface.TYPE_NOTIFICATION, new JSONObject().put("msgType", "home").put("childType", 14).put("title", "t").put("content", "c"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MyReceiver.REMOTE_NOTI_LOGOUT.equals(i.getAction())));
        assertEquals(1, DBManager.selectMsg(app, "home").length());
    }
}
