/*
 * Receives push messages whose JSON extras are stored through DBManager.insertMsg and then
 * filtered by handleMessage against the user's stored notification config. Messages that pass are
 * posted by showMessage as system notifications that open MainActivity. "remind" messages skip the
 * config and may play a ringtone. "alarm" and "home" messages can be held back by device, weekday
 * and time-window rules in config alarm.list, and "notice" messages follow a marketing switch. A
 * notification message with childType 14 also broadcasts REMOTE_NOTI_LOGOUT, and alias results go
 * to whatever listener sits in aliasOperatorResponse. The ringtone and the notification id counter
 * are static, so they are shared by every receiver instance.
 */
package com.quaverel.aihome.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.quaverel.aihome.MainActivity;
import com.quaverel.aihome.R;
import com.quaverel.aihome.db.DBManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends JPushMessageReceiver {

    private static Uri ringtoneUri;
    private static Ringtone ringtone;
    /**
     * getMsgid increments before returning, so the first id handed out is 2.
     */
    private static Integer msgid = 1;
    public static final String REMOTE_NOTI_LOGOUT = "remoteNotiLogout";
    private static String channel_id = "001";
    private static String channel_name = "channel_name";

    /**
     * Told the push service's answer to an alias request: its error code and the alias.
     */
    public interface AliasOperatorResponse {
        void onResult(int code, String alias);
    }

    /**
     * Set by other code and read on the push callback thread. onAliasOperatorResult copies it into
     * a local first, so clearing it in between cannot cause a null call.
     */
    public static volatile AliasOperatorResponse aliasOperatorResponse;



    /**
     * The notification id doubles as the PendingIntent request code, so each notification keeps
     * its own msgType and childType extras. FLAG_CANCEL_CURRENT replaces any earlier pending
     * intent that used the same code.
     */
    private void showMessage(Context context, String title, String content,String msgType,int childType) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.perkygroup.xp.OPEN_MESSAGE", true);
        intent.putExtra("msgType", msgType);
        intent.putExtra("childType", childType);

        Integer id = getMsgid();
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is required from API 26. Re-creating a channel that already exists with the
        // same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // Ids cycle through 1 to 1000, so a notification posted 1000 ids later replaces an older
        // one with the same id if that one is still shown.
        manager.notify(id, notification);
    }




    private void handleMessage(Context context, JSONObject jsMsgExtras) {
        DBManager.getUserkey(context);
        JSONObject config = DBManager.selectConfig(context);



        try {
        // A missing msgType becomes the empty string. With no config it is still shown, but once a
        // config exists it matches no branch and nothing is shown.
        String msgType = jsMsgExtras.has("msgType") ? jsMsgExtras.getString("msgType") : "";
        int childType = jsMsgExtras.has("childType") ? jsMsgExtras.getInt("childType") : -1;
        // Reminders are handled before any config check, so they appear even when notifications
        // are switched off. A sound plays only when extands holds cueSoundIndex.
        if(msgType.equalsIgnoreCase("remind")){
            JSONObject extands = jsMsgExtras.optJSONObject("extands");
            if(extands!=null&&extands.has("cueSoundIndex")){
                playRingtone(context, extands.getInt("cueSoundIndex"));
            }
            showMessage(context, jsMsgExtras.getString("title"), jsMsgExtras.getString("content"),msgType,childType);
            return;
        }

            // With no stored config, every message with a title and content is shown.
            if (config == null) {
                showMessage(context, jsMsgExtras.getString("title"), jsMsgExtras.getString("content"),msgType,childType);
                return;
            }
            if (!config.getBoolean("enabled")) {
                return;
            }

                // Rules are checked only for childType 3 while alarm.enabled is true. Other alarm
                // childTypes go straight to showMessage once alarm_enabled is on.
                if (msgType.equalsIgnoreCase("alarm") ) {
                    if (!config.getBoolean("alarm_enabled")) {
                        return;
                    }
                    JSONObject alarm = config.getJSONObject("alarm");
                    boolean alarm_enabled = alarm.getBoolean("enabled");

                    if (childType == 3) {
                        if (alarm_enabled) {
                            JSONArray list=alarm.getJSONArray("list");

                            // The first rule that matches the device, the weekday and the current
                            // time returns without showing anything. If no rule matches, the loop
                            // ends and the message is shown.
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject alarmitem = list.getJSONObject(i);
                                Integer daysmode = alarmitem.getInt("daysmode");
                                //1所有设备，2部分设备
                                Integer type =  alarmitem.getInt("type");
                                //触发设备
                                String objectid = jsMsgExtras.getString("objectid");
                                JSONArray devicelist = alarmitem.getJSONArray("devicelist");

                                boolean devicecheck = false;

                                // Type 1 matches any device. Type 2 matches only when objectid
                                // equals an entry in devicelist, ignoring case.
                                if (type == 1) {
                                    devicecheck = true;
                                }
                                if (type == 2) {
                                    for (int d = 0; d < devicelist.length(); d++) {
                                        if (devicelist.getString(d).equalsIgnoreCase(objectid)) {
                                            devicecheck = true;
                                        }
                                    }
                                }

                                if (!devicecheck) {
                                    continue;
                                }


                                boolean daycheck = false;
                                // daysmode 2 means every day. Otherwise weeks lists day numbers
                                // from DAY_OF_WEEK minus 1, so Sunday is 0 and Wednesday is 3.
                                if (daysmode == 2) {
                                    daycheck = true;
                                } else {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(new Date());
                                    int currentday = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                                    JSONArray weeks = alarmitem.getJSONArray("weeks");
                                    for (int j = 0; j < weeks.length(); j++) {
                                        Integer w = weeks.getInt(j);
                                        if (w == currentday) {
                                            daycheck = true;
                                        }
                                    }
                                }
                                if (!daycheck) {
                                    continue;
                                }

                                JSONArray start = alarmitem.getJSONArray("start");
                                JSONArray end = alarmitem.getJSONArray("end");

                                Integer sh = start.getInt(0);
                                Integer sm = start.getInt(1);
                                Integer eh = end.getInt(0);
                                Integer em = end.getInt(1);

                                Date date = new Date();
                                Integer h = date.getHours();
                                Integer m = date.getMinutes();

                                // When start is later than end, the window crosses midnight and
                                // holds the message back when now is after start or before end.
                                // With 22:00–07:00, 23:30 and 06:00 are held back and 12:00 is
                                // shown. Otherwise it holds back between start and end on the same
                                // day.
                                if (checkTime(sh, sm, eh, em) > 0) {
                                    if (checkTime(h, m, sh, sm) >= 0 || checkTime(h, m, eh, em) <= 0) {
                                        return;
                                    }
                                } else {
                                    if (checkTime(h, m, sh, sm) >= 0 && checkTime(h, m, eh, em) <= 0) {
                                        return;
                                    }
                                }

                            }
                        }
                    }
                    // Reached when no rule held the message back, when the childType is not 3, or
                    // when alarm.enabled is false.
                    showMessage(context, jsMsgExtras.getString("title"), jsMsgExtras.getString("content"),msgType,childType);
                    return;
                }


                if (msgType.equalsIgnoreCase("home")) {
                    if (!config.getBoolean("home_enabled")) {
                        return;
                    }
                    // Home messages are checked against the same "alarm" rule list, and only for
                    // childType 9, gated by home_enabled instead of alarm_enabled.
                    JSONObject alarm = config.getJSONObject("alarm");
                    boolean alarm_enabled = alarm.getBoolean("enabled");
                    if (childType == 9) {
                        if (alarm_enabled) {
                            JSONArray list=alarm.getJSONArray("list");

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject alarmitem = list.getJSONObject(i);
                                Integer daysmode = alarmitem.getInt("daysmode");
                                //1所有设备，2部分设备
                                Integer type =  alarmitem.getInt("type");
                                //触发设备
                                String objectid = jsMsgExtras.getString("objectid");
                                JSONArray devicelist = alarmitem.getJSONArray("devicelist");

                                boolean devicecheck = false;

                                if (type == 1) {
                                    devicecheck = true;
                                }
                                if (type == 2) {
                                    for (int d = 0; d < devicelist.length(); d++) {
                                        if (devicelist.getString(d).equalsIgnoreCase(objectid)) {
                                            devicecheck = true;
                                        }
                                    }
                                }

                                if (!devicecheck) {
                                    continue;
                                }


                                boolean daycheck = false;
                                if (daysmode == 2) {
                                    daycheck = true;
                                } else {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(new Date());
                                    int currentday = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                                    JSONArray weeks = alarmitem.getJSONArray("weeks");
                                    for (int j = 0; j < weeks.length(); j++) {
                                        Integer w = weeks.getInt(j);
                                        if (w == currentday) {
                                            daycheck = true;
                                        }
                                    }
                                }
                                if (!daycheck) {
                                    continue;
                                }

                                JSONArray start = alarmitem.getJSONArray("start");
                                JSONArray end = alarmitem.getJSONArray("end");

                                Integer sh = start.getInt(0);
                                Integer sm = start.getInt(1);
                                Integer eh = end.getInt(0);
                                Integer em = end.getInt(1);

                                Date date = new Date();
                                Integer h = date.getHours();
                                Integer m = date.getMinutes();

                                if (checkTime(sh, sm, eh, em) > 0) {
                                    if (checkTime(h, m, sh, sm) >= 0 || checkTime(h, m, eh, em) <= 0) {
                                        return;
                                    }
                                } else {
                                    if (checkTime(h, m, sh, sm) >= 0 && checkTime(h, m, eh, em) <= 0) {
                                        return;
                                    }
                                }

                            }
                        }
                    }
                    showMessage(context, jsMsgExtras.getString("title"), jsMsgExtras.getString("content"),msgType,childType);
                    return;
                }


            // A notice with childType 5 is dropped when marketing is false, and every other notice
            // childType is shown. An unrecognised msgType reaches no showMessage call.
            if (msgType.equalsIgnoreCase("notice")) {
                if (!config.getBoolean("notice_enabled")) {
                    return;
                }
                JSONObject notice = config.getJSONObject("notice");
                boolean marketing = notice.getBoolean("marketing");

                if ((childType == 5 && marketing==false))
                    return;

                showMessage(context, jsMsgExtras.getString("title"), jsMsgExtras.getString("content"),msgType,childType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two Dates from the current moment with their hour and minute replaced, and returns
     * the millisecond difference. A positive result means the first time of day is later. For
     * example, checkTime(22, 0, 7, 0) gives 15 hours, which is 54,000,000.
     */
    private long checkTime(int startHour, int startMinute, int endHour, int endMinute) {

        Date start = new Date();
        Date end = new Date();
        start.setHours(startHour);
        start.setMinutes(startMinute);
        end.setHours(endHour);
        end.setMinutes(endMinute);

        return start.getTime() - end.getTime();
    }

    private void playRingtone(Context context, int ringtoneid) {
        // A new sound starts only when none is playing, so back-to-back reminders neither restart
        // nor stack the sound.
        if (ringtone == null || !ringtone.isPlaying()) {
            ringtone = null;
            RingtoneManager rm = new RingtoneManager(context);
            Cursor cursor = rm.getCursor();
            try {
                // ringtoneid is a position in RingtoneManager's cursor. An index at or past the
                // count plays nothing.
                if (ringtoneid < cursor.getCount()) {
                    ringtone = rm.getRingtone(ringtoneid);
                    // Looping and volume are set only from API 28, where Ringtone has those
                    // setters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ringtone.setLooping(false);
                        ringtone.setVolume(1.0f);
                    }
                    ringtone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
    }

    /**
     * Static so other code can silence a reminder. Dropping the reference makes the next
     * playRingtone build a new Ringtone.
     */
    public static void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
    }


    private Integer getMsgid() {
        msgid = msgid + 1;
        // Wraps after 1000: a counter at 1000 becomes 1001 and is reset to 1.
        if (msgid > 1000)
            msgid = 1;

        return msgid;
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        String extras = customMessage.extra;
        try {
            JSONObject jsMsgExtras = new JSONObject(extras);

            DBManager.insertMsg(context, jsMsgExtras);

            handleMessage(context, jsMsgExtras);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        String extras = notificationMessage.notificationExtras;
        try {
            JSONObject jsMsgExtras = new JSONObject(extras);

            DBManager.insertMsg(context, jsMsgExtras);

            handleMessage(context, jsMsgExtras);

            if(jsMsgExtras.has("childType")&&jsMsgExtras.getInt("childType")==14){
                context.sendBroadcast(new Intent(REMOTE_NOTI_LOGOUT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onNotifyMessageArrived(context, notificationMessage);
    }


    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        AliasOperatorResponse response = aliasOperatorResponse;
        if (response != null) {
            response.onResult(jPushMessage.getErrorCode(), jPushMessage.getAlias());
        }
    }

    @Override
    public Notification getNotification(Context context, NotificationMessage notificationMessage) {
        return null;
    }
}
