/*
 * Opens the app's local SQLite file through one process-wide SQLiteOpenHelper and creates its
 * three tables: a user profile table, a system-message table and a chat-message table. MsgMapper
 * and ProfileMapper each get the shared helper from getInstance and ask it for a readable or
 * writable database before every statement, so they all work on the same connection.
 */
package com.lorsanor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @FileName: DBHelper.java
 * @Package com.lorsanor.data
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * One shared helper per process; every mapper obtains it through getInstance, so they work on
     * the same database connection.
     */
    private static DBHelper instance;
    /**
     * File name of the database in the app's database directory; changing it makes the helper open
     * a different file, which gets its tables from onCreate.
     */
    private static final String DATABASE_NAME = "rose.db";
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
     * instead of onCreate on an existing file.
     */
    private static final int VERSION = 1;

    /**
     * 得到唯一实例
     *
     * @param context
     * @return
     */
    public static synchronized DBHelper getInstance(Context context) {

        // The method lock stops two threads from both seeing null and building two helpers. The
        // first caller's context is the one kept; later calls ignore their argument and return the
        // stored helper.
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    /**
     * 关闭数据库
     *
     * @param db
     */
    public synchronized void closeDB(SQLiteDatabase db) {

        // Closes the given handle first, then the helper itself; the static instance stays set, so
        // a later getReadableDatabase or getWritableDatabase call on it opens the file again.
        if (db != null) {
            db.close();
        }

        super.close();
    }

    private DBHelper(Context context) {
        //参数 上下文  name
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Unlike the private constructor, this one builds a helper separate from the shared instance,
     * with the caller's own file name, cursor factory and version.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // 创建用户数据表
    private static final String CREATE_TB_USER = "create table if not exists tb_profile(userId INTEGER primary key,`username` TEXT,`password` TEXT ,`nickname` TEXT ,`nicknameNew` TEXT ,`sex` INTEGER,`avatar` TEXT COMMENT '头像名称',`feeling` TEXT COMMENT '独白',`birthday` TEXT COMMENT '生日',`nation` INTEGER COMMENT '民族',`province` INTEGER COMMENT '居住地-省',`city` INTEGER COMMENT '居住地-市',`nativePlace` INTEGER COMMENT '籍贯',`identity` INTEGER COMMENT '身份  0：普通用户     10：会员       20：客服',`height` INTEGER COMMENT '身高',`weight` INTEGER COMMENT '体重',`education` INTEGER COMMENT '学历',`job` INTEGER COMMENT '工作',`income` INTEGER COMMENT '收入',`bloodType` INTEGER COMMENT '血型',`marriage` INTEGER COMMENT '婚姻状况',`faith` INTEGER COMMENT '宗教信仰',`smoke` INTEGER COMMENT '吸烟   ',`drink` INTEGER COMMENT '喝酒   ',`house` INTEGER COMMENT '住房情况',`children` INTEGER COMMENT '是否要小孩',`remoteLove` INTEGER COMMENT '接受异地恋 ',`withParent` INTEGER COMMENT '愿意和父母同住',`mobile` TEXT COMMENT '手机号',`qq` TEXT ,`avatarNew` INTEGER COMMENT '1:新  0：旧')";

    // 创建系统消息数据表SQL
    private static final String CREATE_TB_SYSMSG = "CREATE TABLE if not exists `tb_sys_msg` (`id` INTEGER UNSIGNED NOT NULL primary key,`content` TEXT NOT NULL,`sendTime` TEXT NOT NULL)";

    // 创建消息数据表SQL
    private static final String CREATE_TB_MSG = "CREATE TABLE if not exists `tb_msg` (`id` INTEGER UNSIGNED NOT NULL primary key,`fromUid` INTEGER UNSIGNED NOT NULL,`toUid` INTEGER UNSIGNED NOT NULL,`content` TEXT NOT NULL,`read` INTEGER NOT NULL,`type` INTEGER NOT NULL,`sendTime` TEXT NOT NULL)";




    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file is first created; the if not exists clauses make a
        // statement do nothing when its table is already present.
        db.execSQL(CREATE_TB_USER);
        db.execSQL(CREATE_TB_SYSMSG);
        db.execSQL(CREATE_TB_MSG);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);

    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

}
