/*
 * Stores devices and push messages in SQLite and keeps per-user message settings and "new message"
 * flags in SharedPreferences. Every query method uses the static db, so initDb must run first;
 * createTables and dropTables work on the handle passed to them. Messages are tagged with an
 * owner, the current user key. Each method reloads that key from the "LoggedInUser" preferences
 * when the static copy is empty. Lists of ids or message types arrive as comma-separated strings
 * and are turned into bound "?" parameters by splitIds, placeholders and bindArgs.
 */
package com.quaverel.aihome.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quaverel.aihome.db.model.DeviceModel;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {

  private static final String TABLE_NAME = "device";
  private static final String TABLE_MESSAGE = "message";
  private static final String TABLE_CONFIG = "message_config";

  /**
   * Opened by initDb and shared by all query methods; null before initDb has run.
   */
  static SQLiteDatabase db;
  static SQLiteHelper sqLiteHelper;

  /**
   * In-memory copy of the current user. Message methods reload it from preferences when it is null
   * or empty, and it scopes owner queries and the names of the per-user preference files.
   */
  static String userKey;

  /**
   * Updates the memory copy and persists it, so getUserkey still returns the user after a process
   * restart. apply() writes to disk asynchronously.
   */
  public static synchronized void setUserKey(Context ctx, String userKey) {
    DBManager.userKey = userKey;
    SharedPreferences sp = ctx.getSharedPreferences("LoggedInUser", Context.MODE_PRIVATE);
    sp.edit().putString(CURRENT_USER, userKey).apply();

  }

  private static final String CURRENT_USER = "currentUser";

  /**
   * Reads only the persisted value, never the static field, and falls back to an empty string when
   * none is saved.
   */
  public static synchronized String getUserkey(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences("LoggedInUser", Context.MODE_PRIVATE);
    return sp.getString(CURRENT_USER, "");
  }

  public static void initDb(Context ctx) {
    sqLiteHelper = new SQLiteHelper(ctx);
    db = sqLiteHelper.getWritableDatabase();
  }

  /**
   * Closes the shared handle but leaves db pointing at it.
   */
  public static void closeDb() {
    db.close();
  }

  /**
   * IF NOT EXISTS lets this run repeatedly without touching existing data. It creates three
   * tables: devices keyed by a string id, messages with an autoincrement id, and message configs.
   */
  public static void createTables(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder();

    sql.append("CREATE TABLE IF NOT EXISTS ");
    sql.append(TABLE_NAME);
    sql.append(" (");
    sql.append("id VARCHAR(50) PRIMARY KEY, ");
    sql.append("name VARCHAR(50)  NOT NULL, ");
    sql.append("ip VARCHAR(20), ");
    sql.append("port INTEGER, ");
    sql.append("isOnline INTEGER, ");
    sql.append("onoff INTEGER");
    sql.append(")");


    // 设备
    db.execSQL(sql.toString());

    // 消息表
    StringBuilder messge = new StringBuilder();
    messge.append("CREATE TABLE IF NOT EXISTS ");
    messge.append(TABLE_MESSAGE);
    messge.append(" (");
    // With AUTOINCREMENT, SQLite never reuses an id after a row is deleted, so an id passed to the
    // web layer cannot later point to a different message.
    messge.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
    messge.append("msgType VARCHAR(50), ");
    messge.append("content VARCHAR(200), ");
    messge.append("title VARCHAR(200), ");
    // Holds epoch milliseconds written by insertMsg and is the sort key of every message query.
    messge.append("createtime TIMESTAMP, ");
    messge.append("homeid VARCHAR(200), ");
    messge.append("homename VARCHAR(200), ");
    messge.append("childType VARCHAR(200), ");
    messge.append("result VARCHAR(10), ");

    messge.append("objectid VARCHAR(200), ");
    messge.append("devname VARCHAR(200), ");
    messge.append("devimg VARCHAR(200), ");
    messge.append("extands VARCHAR(4096), ");

    messge.append("owner VARCHAR(200), ");
    // insertMsg never sets this column, so new rows stay NULL until an update sets 1.
    messge.append("readStatus INTEGER");
    messge.append(")");
    db.execSQL(messge.toString());


    //消息配置表
    StringBuilder message_config = new StringBuilder();
    message_config.append("CREATE TABLE IF NOT EXISTS ");
    message_config.append(TABLE_CONFIG);
    message_config.append(" (");
    message_config.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
    message_config.append("owner VARCHAR(200), ");
    message_config.append("config VARCHAR(2000)");

    message_config.append(")");

    db.execSQL(message_config.toString());
  }

  private static final String MESSAGE_CONFIG = "MessageConfig";

  /**
   * The config is saved as JSON text under the user key in the "MessageConfig" preferences, so
   * each user keeps a separate config.
   */
  public static synchronized void updateConfig(Context ctx, JSONObject json) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }

    SharedPreferences sp = ctx.getSharedPreferences(MESSAGE_CONFIG, Context.MODE_PRIVATE);
    sp.edit().putString(userKey, json.toString()).apply();

  }

  /**
   * Returns null when the user has no stored config. A stored value that fails to parse is logged
   * and also yields null.
   */
  public static JSONObject selectConfig(Context ctx) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }

    String vs = null;
    JSONObject json = null;
    try {
      SharedPreferences sp = ctx.getSharedPreferences(MESSAGE_CONFIG, Context.MODE_PRIVATE);
      vs = sp.getString(userKey, null);
      if (TextUtils.isEmpty(vs)) return null;
      json = new JSONObject(vs);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Messages without msgType or childType are dropped silently. Optional fields are copied only
   * when present, and every row is stamped with the current user key as owner. Any exception,
   * including a non-numeric createtime, is logged and nothing is inserted.
   */
  public static void insertMsg(Context ctx, JSONObject json) {
    if (!json.has("msgType") || !json.has("childType")) return;
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }
    try {
      ContentValues contentValues = new ContentValues();
      String val = null;

      // 消息类型
      if ((val = getMsgStr(json, "msgType")) != null) {
        contentValues.put("msgType", val);
        // Marks each comma-separated type in msgType as having a new message for the current user.
        setNewMessage(ctx,val,true);
      }

      // 内容
      if ((val = getMsgStr(json, "content")) != null) {
        contentValues.put("content", val);
      }

      // 创建时间
      long createtime = new Date().getTime();
      // An incoming createtime is in seconds and is scaled to milliseconds to match the local
      // clock: 1700000000 is stored as 1700000000000.
      contentValues.put("createtime", json.has("createtime") ? json.getLong("createtime") * 1000 : createtime);

      // 消息标题
      if ((val = getMsgStr(json, "title")) != null) {
        contentValues.put("title", val);
      }

      // 家庭ID
      if ((val = getMsgStr(json, "homeid")) != null) {
        contentValues.put("homeid", val);
      }

      // 家庭名称
      if ((val = getMsgStr(json, "homename")) != null) {
        contentValues.put("homename", val);
      }

      // 消息子类型
      if ((val = getMsgStr(json, "childType")) != null) {
        contentValues.put("childType", val);
      }

      // 操作结果
      if ((val = getMsgStr(json, "result")) != null) {
        contentValues.put("result", val);
      }

      // 对象ID
      if ((val = getMsgStr(json, "objectid")) != null) {
        contentValues.put("objectid", val);
      }

      // 设备名称
      if ((val = getMsgStr(json, "devname")) != null) {
        contentValues.put("devname", val);
      }

      // 设备图片
      if ((val = getMsgStr(json, "devimg")) != null) {
        contentValues.put("devimg", val);
      }

      // 扩展字段，含 cueSound 时不保存
      if ((val = getMsgStr(json, "extands")) != null && !val.contains("cueSound")) {
        contentValues.put("extands", val);
      }

      contentValues.put("owner", userKey);

      // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so a failed
      // insert goes unnoticed here.
      db.insert(TABLE_MESSAGE, null, contentValues);


    } catch (Exception ex) {

      ex.printStackTrace();
    }
  }

  /**
   * Deletes by id only, whatever the owner; "3, 5" binds "3" and "5" to "in (?,?)".
   */
  public static void deleteMsg(String ids) {
    String[] idArgs = splitIds(ids);
    String sql = "delete from " + TABLE_MESSAGE + " where id in (" + placeholders(idArgs.length) + ") ";
    db.execSQL(sql, idArgs);
  }

  /**
   * Returns messages of every owner, newest first.
   */
  public static JSONArray selectGroupMsg() {
    String sql = "SELECT * FROM " + TABLE_MESSAGE + " order by createtime desc";
    Cursor cursor = db.rawQuery(sql, null);
    JSONArray result = createMsgJson(cursor);
    cursor.close();
    return result;
  }

  /**
   * A non-blank type list clears the new-message flags of those types and restricts rows to them.
   * For "alarm,notice" the SQL gets "in (?,?)" and the arguments [alarm, notice, userKey], in
   * placeholder order. split with -1 keeps a trailing empty entry, so "alarm," also binds an empty
   * type.
   */
  public static JSONArray selectMsg(Context ctx, String msgType) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }
    Cursor cursor = null;
    if (msgType != null && msgType.trim().length() > 0) {
      setNewMessage(ctx,msgType,false);
      String[] types = msgType.split(",", -1);
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where msgType in (" + placeholders(types.length) + ") and owner = ? order by createtime desc";
      cursor = db.rawQuery(sql, bindArgs(types, String.valueOf(userKey)));

    } else {
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where owner = ? order by createtime desc";
      cursor = db.rawQuery(sql, new String[]{String.valueOf(userKey)});
    }
    JSONArray result = createMsgJson(cursor);
    cursor.close();
    return result;
  }

  /**
   * Same as the two-argument version, but id is bound to LIMIT, so it is the maximum row count
   * (for example "20") and not a message id.
   */
  public static JSONArray selectMsg(Context ctx, String msgType, String id) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }
    Cursor cursor = null;
    if (msgType != null && msgType.trim().length() > 0) {
      setNewMessage(ctx,msgType,false);

      String[] types = msgType.split(",", -1);
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where msgType in (" + placeholders(types.length) + ") and owner = ? order by createtime desc limit ?";
      cursor = db.rawQuery(sql, bindArgs(types, String.valueOf(userKey), id));

    } else {
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where owner = ? order by createtime desc limit ?";
      cursor = db.rawQuery(sql, new String[]{String.valueOf(userKey), id});
    }
    JSONArray result = createMsgJson(cursor);
    cursor.close();
    return result;
  }

  /**
   * Blank or null input does nothing; marking read is by id only, without an owner filter.
   */
  public static void updateMsgStatus(String ids) {
    if (ids != null && ids.trim().length() > 0) {
      String[] idArgs = splitIds(ids);
      String sql = "update " + TABLE_MESSAGE + " set readStatus = 1 where id in (" + placeholders(idArgs.length) + ") ";
      db.execSQL(sql, idArgs);
    }
  }

  public static void updateMsgTypeStatus(Context ctx, String msgType) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }
    if (msgType != null && msgType.trim().length() > 0) {
      String[] types = msgType.split(",", -1);
      String sql = "update " + TABLE_MESSAGE + " set readStatus = 1 where owner = ? and msgType in (" + placeholders(types.length) + ")";
      // The owner value goes first because its "?" comes before the type placeholders in the SQL.
      db.execSQL(sql, bindArgs(new String[]{String.valueOf(userKey)}, types));
    }
  }

  /**
   * Matching rows are marked read before they are selected, so the returned items already show
   * readStatus 1. The update is not owner-scoped, but the select is; blank ids return all of the
   * user's messages.
   */
  public static JSONArray selectMsgByIds(Context ctx, String ids) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(ctx);
    }
    if (ids != null && ids.trim().length() > 0) {
      String[] idArgs = splitIds(ids);
      String upsql = "update " + TABLE_MESSAGE + " set readStatus = 1 where id in (" + placeholders(idArgs.length) + ") ";
      db.execSQL(upsql, idArgs);
    }


    Cursor cursor = null;
    if (ids != null && ids.trim().length() > 0) {
      String[] idArgs = splitIds(ids);
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where id in (" + placeholders(idArgs.length) + ")  and  owner = ? order by createtime desc";
      cursor = db.rawQuery(sql, bindArgs(idArgs, String.valueOf(userKey)));

    } else {
      String sql = "SELECT * FROM " + TABLE_MESSAGE + " where owner = ? order by createtime desc";
      cursor = db.rawQuery(sql, new String[]{String.valueOf(userKey)});
    }
    JSONArray result = createMsgJson(cursor);
    cursor.close();
    return result;
  }

  // splits a comma separated id list into trimmed bind arguments
  private static String[] splitIds(String ids) {
    if (ids == null) {
      return new String[0];
    }
    String[] parts = ids.split(",");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  // builds "?,?,..." for the given number of bind arguments
  private static String placeholders(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    return sb.toString();
  }

  // appends the extra values to the given bind arguments
  private static String[] bindArgs(String[] values, String... extra) {
    String[] args = Arrays.copyOf(values, values.length + extra.length);
    System.arraycopy(extra, 0, args, values.length, extra.length);
    return args;
  }

  /**
   * A null or empty cursor gives an empty array. A row whose conversion throws is skipped and the
   * rest are kept. The caller still owns and closes the cursor. The owner column is not copied
   * into the items.
   */
  private static JSONArray createMsgJson(Cursor cursor) {
    if (cursor != null && cursor.getCount() > 0) {
      JSONArray arr = null;
      arr = new JSONArray();
      while (cursor.moveToNext()) {
        JSONObject item = null;
        try {
          item = new JSONObject();
          item.put("id", cursor.getInt(cursor.getColumnIndex("id")));
          item.put("msgType", cursor.getString(cursor.getColumnIndex("msgType")));
          item.put("content", cursor.getString(cursor.getColumnIndex("content")));
          item.put("title", cursor.getString(cursor.getColumnIndex("title")));
          item.put("createtime", cursor.getLong(cursor.getColumnIndex("createtime")));
          item.put("homeid", cursor.getString(cursor.getColumnIndex("homeid")));
          item.put("homename", cursor.getString(cursor.getColumnIndex("homename")));
          item.put("childType", cursor.getString(cursor.getColumnIndex("childType")));
          item.put("result", cursor.getString(cursor.getColumnIndex("result")));
          item.put("objectid", cursor.getString(cursor.getColumnIndex("objectid")));
          item.put("devname", cursor.getString(cursor.getColumnIndex("devname")));
          item.put("devimg", cursor.getString(cursor.getColumnIndex("devimg")));
          item.put("extands", cursor.getString(cursor.getColumnIndex("extands")));
          item.put("readStatus", cursor.getInt(cursor.getColumnIndex("readStatus")));
          arr.put(item);
        } catch (Exception ex) {
        }

      }
      return arr;
    } else {
      return new JSONArray();
    }
  }

  /**
   * Returns null both for a missing key and for a value that getString rejects, so insertMsg
   * simply leaves that column unset.
   */
  private static String getMsgStr(JSONObject json, String key) {
    if (json.has(key)) {
      try {
        return json.getString(key);
      } catch (JSONException e) {
        return null;
      }
    } else {
      return null;
    }

  }

  // drop tables
  public static void dropTables(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS device");
    db.execSQL("DROP TABLE IF EXISTS message");
  }

  // loads all stored devices
  public static JSONArray loadUserDevice(String uid) {
    JSONArray devices = new JSONArray();

    String sql = "SELECT * FROM " + TABLE_NAME;
    Cursor cursor = db.rawQuery(sql, null);
    while (cursor.moveToNext()) {
      try {
        JSONObject device = new JSONObject();
        device.put("id", cursor.getString(cursor.getColumnIndex("id")));
        device.put("name", cursor.getString(cursor.getColumnIndex("name")));
        device.put("ip", cursor.getString(cursor.getColumnIndex("ip")));
        device.put("port", cursor.getInt(cursor.getColumnIndex("port")));
        device.put("isOnline", cursor.getInt(cursor.getColumnIndex("isOnline")));
        device.put("onoff", cursor.getInt(cursor.getColumnIndex("onoff")));
        devices.put(device);
      } catch (Exception ex) {

      }
    }
    cursor.close();
    return devices;
  }

  /**
   * Sets isOnline to 0 for each id in the comma-separated deviceids.
   */
  public static void updateDeviceOffline(String device, String deviceids) {
    ContentValues values = new ContentValues();
    values.put("isOnline", 0);
    String[] idArgs = splitIds(deviceids);
    db.update(TABLE_NAME, values, "id in (" + placeholders(idArgs.length) + ")", idArgs);
  }

  /**
   * @param uid
   * @param device
   * @return number of updated rows, or the new row id + 100 when the device was inserted
   */
  public static int updateDeviceOnline(String uid, DeviceModel device) {
    ContentValues values = new ContentValues();
    values.put("isOnline", 1);
    values.put("ip", device.ip);
    values.put("port", device.port);
    // An existing row gets only isOnline, ip and port refreshed; its name and onoff keep their
    // stored values.
    int lineCount = db.update(TABLE_NAME, values, "id = ?", new String[]{device.id});
    if (lineCount == 0) {
      values = new ContentValues();
      values.put("id", device.id);
      values.put("name", device.name);
      values.put("ip", device.ip);
      values.put("port", device.port);
      values.put("isOnline", device.isOnline);
      values.put("onoff", device.onoff);
      long newId = db.insert(TABLE_NAME, null, values);
      // An insert returns the new rowid plus 100: rowid 7 gives 107, while an update returns the
      // number of changed rows, usually 1. A failed insert (-1) gives 99.
      return (int) newId + 100;
    }
    return lineCount;
  }

  /**
   * Maps each message type ever flagged for the current user to true (new) or false (seen); types
   * never flagged are absent.
   */
  public static JSONObject hasNewMessage(Context context) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(context);
    }
    SharedPreferences sp = context.getSharedPreferences(userKey +"_has_new_msg", Context.MODE_PRIVATE);
    return new JSONObject(sp.getAll());
  }

  /**
   * Called with true when a message arrives and with false when that type is read. The file name
   * includes the user key, so each user has separate flags.
   */
  private static void setNewMessage(Context context, String msgType, boolean newMessage) {
    if (TextUtils.isEmpty(userKey)) {
      userKey = getUserkey(context);
    }

    String[] types = msgType.split(",");
    SharedPreferences sp = context.getSharedPreferences(userKey +"_has_new_msg", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = sp.edit();
    for (String type :types) {
      edit.putBoolean(type, newMessage);
    }
    edit.apply();


  }
}
