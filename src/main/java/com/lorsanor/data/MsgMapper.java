/*
 * Stores and queries chat messages in tb_msg on the shared DBHelper database. Incoming batches go
 * in through save, which skips ids already stored. The count queries, selectMaxId and the two list
 * queries read the rows back, and the delete methods trim old rows across all chats or within one
 * conversation. Each method fetches its own database handle from the helper. When that handle is
 * null it returns early with 0, null or no action, so the mapper keeps no connection state beyond
 * the helper reference.
 */
package com.lorsanor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorsanor.domain.Msg;
import com.lorsanor.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @FileName: MsgMapper.java
 * @Package com.lorsanor.data
 */
public class MsgMapper {



    /**
     * A message whose id is already stored is skipped, and the stored row, including its read
     * flag, stays unchanged.
     */
    private static final String INSERT = "insert or ignore into `tb_msg`(`id`,`fromUid`,`toUid`,`content`,`read`,`type`,`sendTime`) VALUES(?,?,?,?,?,?,?)";

    /**
     * Removes the given number of rows with the smallest sendTime text; for example, a limit of 50
     * on 200 rows leaves the newest 150. SQLite treats a negative limit as no bound, which empties
     * the table.
     */
    private static final String DELETE_EXPIRE = "delete from `tb_msg` where `id` in (select `id` from `tb_msg` order by `sendTime` limit ?)";

    private static final String DELETE_ALL = "delete from `tb_msg`";

    private static final String DELETE = "delete from `tb_msg` where `fromUid`= ? or `toUid` = ?";
    /**
     * Within one conversation, where userId is sender or receiver, drops at most 60 rows with the
     * lowest ids; the same id is bound four times, twice for the outer filter and twice for the
     * subquery.
     */
    private static final String DELETE_CHAT_EXPIRE = "delete from `tb_msg` where (`fromUid`= ? or `toUid` = ?) and id in (select id from `tb_msg` where `fromUid`= ? or `toUid` = ? order by id limit 60)";

    /**
     * Marks every unread message sent by the given user as read; messages that user received keep
     * their flag.
     */
    private static final String UPDATE_READ = "update `tb_msg` set `read` = 1 where `fromUid`= ? and `read` = 0";

    private static final String SELECT_COUNT = "select count(*) from `tb_msg`";
    private static final String SELECT_UNREAD_COUNT = "select count(*) from `tb_msg` where `read` = 0";
    /**
     * Compares sendTime as text, so the largest value is the latest time only while every row uses
     * the same fixed-width date layout.
     */
    private static final String SELECT_MAX_ID = "select max(sendTime) from `tb_msg` ";

    /**
     * Hides messages the current user sent with type 1 or 5. It then lists unread rows (read 0)
     * before read ones, each group with the highest id first, up to 1000 rows.
     */
    private static final String SELECT_ALL = "select `fromUid`,`toUid`,`read`,`sendTime` from `tb_msg` where not (`fromUid` = ? and `type` in(1,5)) order by `read` asc, id desc limit 1000";

    /**
     * Both directions of the conversation in ascending id order, capped at 300 rows.
     */
    private static final String SELECT_CHAT = "select `fromUid`,`toUid`,`content`,`read`,`type`,`sendTime` from `tb_msg` where `fromUid`= ? or `toUid` = ? order by id limit 300";

    private DBHelper helper;

    /**
     * Only the shared helper is stored; the context matters only if this is the process's first
     * getInstance call.
     */
    public MsgMapper(Context context) {

        helper = DBHelper.getInstance(context);
    }

    /**
     * 查询最新消息的发送时间（秒）
     */
    public long selectMaxId() {

        SQLiteDatabase db = helper.getReadableDatabase();
        if(db == null){
            return 0;
        }

        Cursor cursor = db.rawQuery(SELECT_MAX_ID, null);
        if(cursor == null || cursor.isClosed()){
            return 0;
        }

        long id = 0;

        // On an empty table max() still yields one row holding NULL; the empty-text check then
        // leaves the result at 0.
        if(cursor.moveToNext()){
            String d = cursor.getString(0);
            // The parsed time in milliseconds is divided by 1000 with integer division, so
            // 1,500,000,000,999 ms gives 1,500,000,000 seconds.
            if(!TextUtils.isEmpty(d)){
                //将xxxx-xx-xx xx:xx:xx 转化为时间戳（秒）
                id = DateFormatUtils.convertDateTime(d).getTime() / 1000;
            }
        }

        cursor.close();

        return id;
    }



    /**
     * 查询所有未读消息数量
     */
    public int selectUnreadCount() {

        SQLiteDatabase db = helper.getReadableDatabase();
        if(db == null){
            return 0;
        }

        Cursor cursor = db.rawQuery(SELECT_UNREAD_COUNT, null);
        if(cursor == null || cursor.isClosed()){
            return 0;
        }

        int count = 0;

        if(cursor.moveToNext()){
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * 查看消息总数
     */
    public int selectCount() {

        SQLiteDatabase db = helper.getReadableDatabase();
        if(db == null){
            return 0;
        }

        Cursor cursor = db.rawQuery(SELECT_COUNT, null);
        if(cursor == null || cursor.isClosed()){
            return 0;
        }

        int count = 0;

        if(cursor.moveToNext()){
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    public void save(List<Msg> list){

        // The lock is on this mapper object, so concurrent saves run one at a time only when they
        // share one MsgMapper instance. A null or empty list writes nothing, and each message is
        // inserted by its own statement.
        synchronized(this) {

            SQLiteDatabase db = helper.getWritableDatabase();
            if(db == null){
                return;
            }

            if(list != null && list.size() > 0){

                int L = list.size();

                for(int i=0;i<L;i++){
                    Msg m = list.get(i);
                    db.execSQL(INSERT, new Object[]{m.getId(), m.getFromUid(), m.getToUid(), m.getContent(), m.getRead(), m.getType(), m.getSendTime()});
                }

            }
        }

    }

    /**
     * 根据数量删除消息
     */
    public void deleteExpire(int count){

        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null){
            return;
        }

        db.execSQL(DELETE_EXPIRE, new Object[]{count});

    }

    /**
     * 删除所有消息
     */
    public void deleteAll() {

        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null){
            return;
        }

        db.execSQL(DELETE_ALL);

    }

    /**
     * 删除会话
     */
    public void delete(int userId) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null){
            return;
        }

        // userId fills both placeholders, so every message the user sent or received is removed.
        db.execSQL(DELETE, new String[]{String.valueOf(userId),String.valueOf(userId)});
    }

    /**
     * 删除会话过期消息
     */
    public void deleteChatExpire(int userId) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null){
            return;
        }

        db.execSQL(DELETE_CHAT_EXPIRE, new String[]{String.valueOf(userId), String.valueOf(userId), String.valueOf(userId), String.valueOf(userId)});
    }

    /**
     * 设置消息已读
     */
    public void updateRead(int userId) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if(db == null){
            return;
        }

        db.execSQL(UPDATE_READ, new Object[]{userId});
    }

    /**
     * 获取聊天列表
     */
    public List<Msg> selectAll(int myId) {

        SQLiteDatabase db = helper.getReadableDatabase();
        // Callers get null when the database or cursor is unavailable, but an empty list when
        // nothing matches.
        if(db == null){
            return null;
        }

        Cursor cursor = db.rawQuery(SELECT_ALL, new String[]{String.valueOf(myId)});
        if(cursor == null || cursor.isClosed()){
            return null;
        }

        List<Msg> list = new ArrayList<Msg>();
        Msg msg;

        // Only fromUid, toUid, read and sendTime are filled; content and type are never set on
        // these objects.
        while(cursor.moveToNext()) {

            msg = new Msg();
            msg.setFromUid(cursor.getInt(0));
            msg.setToUid(cursor.getInt(1));
            msg.setRead(cursor.getInt(2));
            msg.setSendTime(cursor.getString(3));

            list.add(msg);
        }

        cursor.close();

        return list;
    }


    /**
     * 检索本地会话
     */
    public List<Msg> getChat(int userId){

        SQLiteDatabase db = helper.getReadableDatabase();
        if(db == null){
            return null;
        }

        Cursor cursor = db.rawQuery(SELECT_CHAT, new String[]{String.valueOf(userId), String.valueOf(userId)});
        if(cursor == null || cursor.isClosed()){
            return null;
        }

        List<Msg> list = new ArrayList<Msg>();
        Msg msg;

        while(cursor.moveToNext()) {

            msg = new Msg();
            msg.setFromUid(cursor.getInt(0));
            msg.setToUid(cursor.getInt(1));
            msg.setContent(cursor.getString(2));
            msg.setRead(cursor.getInt(3));
            msg.setType(cursor.getInt(4));
            msg.setSendTime(cursor.getString(5));

            list.add(msg);
        }

        cursor.close();

        return list;
    }

}
