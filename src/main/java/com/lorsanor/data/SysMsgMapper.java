/*
 * Stores and reads system notification messages in the SQLite table tb_sys_msg through the
 * DBHelper fetched once in the constructor. Each method asks the helper for a database on every
 * call and does nothing, or returns null or 0, if none comes back.
 */
package com.lorsanor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanor.domain.SysMsg;

import java.util.ArrayList;
import java.util.List;

public class SysMsgMapper {

	/**
	 * insert or ignore skips any row that would break a table constraint instead of raising an
	 * error, so a conflicting message is dropped rather than failing the rest of the batch.
	 */
	private static final String INSERT 
		= "insert or ignore into `tb_sys_msg`(`id`,`content`,`sendTime`) VALUES(?,?,?)";
	
	//最多读取最近的200条通知消息
	private static final String SELECT_ALL 
		= "select `id`,`content`,`sendTime` from `tb_sys_msg` order by id desc limit 200";
	
	private static final String SELECT_MAX_ID = "select `id` from `tb_sys_msg` order by id desc limit 1";
		
	private static final String DELETE = "DELETE FROM `tb_sys_msg` WHERE id = ?";
		
	private DBHelper helper;
	
	public SysMsgMapper(Context context) {
		helper = DBHelper.getInstance(context);
	}
		
	// 批量保存
	public void save(List<SysMsg> sysMsgList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db==null)return;
		// A null or empty list does nothing; rows are inserted one statement at a time with no
		// enclosing transaction.
		if (sysMsgList != null && sysMsgList.size()>0) {
			int size = sysMsgList.size();
			for (int i = 0 ; i < size; i++) {
				SysMsg sysMsg = sysMsgList.get(i);
				db.execSQL(INSERT,
						new Object[] {
							sysMsg.getId(),
							sysMsg.getContent(),
							sysMsg.getSendTime()
						}
				);
			}
		}
	}
		
	public List<SysMsg> selectAll() {
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db == null)
			return null;
		Cursor cursor = db.rawQuery(SELECT_ALL, null);
		// Returns null, not an empty list, when no usable cursor comes back, so callers must
		// handle both null and an empty result.
		if (cursor != null && !cursor.isClosed()) {
			List<SysMsg> list = new ArrayList<SysMsg>();
			while (cursor.moveToNext()) {
				SysMsg sysMsg = new SysMsg();
				sysMsg.setId(cursor.getInt(0));
				sysMsg.setContent(cursor.getString(1));
				sysMsg.setSendTime(cursor.getString(2));
				list.add(sysMsg);
			}
			cursor.close();
			return list;
		}
		return null;
	}

	public int selectMaxId() {
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db == null)
			return 0;
		Cursor cursor = db.rawQuery(SELECT_MAX_ID, null);
		if (cursor != null && !cursor.isClosed()) {
			int maxId = 0;
			// An empty table leaves maxId at 0.
			if (cursor.moveToNext()) {
				maxId = cursor.getInt(0);
			}
			cursor.close();
			return maxId;
		}
		return 0;
	}
	
	public void del(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db == null)return;
		db.execSQL(DELETE, new Object[] { id });
	}
	
}
