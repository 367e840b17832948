/*
 * Opens the "message.db" database at version 1, handing table setup to DBManager. Any version
 * change drops every table through DBManager and rebuilds it, so stored rows are lost.
 */
package com.quaverel.aihome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "message.db";
	private static final int DATABASE_VERSION = 1;

	public SQLiteHelper(Context context) {
		//CursorFactory设置为null,使用默认值
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 首次创建数据库的时候调用,也就是说,程序全新安装时调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		DBManager.createTables(db);
	}

	//当数据库版本发生变化时,调用,如软件更新发布,升级过程中,数据库版本发生变化,就会调用该回调函数
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are dropped first so that onCreate can recreate them without clashing with the
		// existing ones.
		DBManager.dropTables(db);
		onCreate(db);
	}
}
