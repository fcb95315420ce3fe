/*
 * Keeps the user's profile in tb_profile and maps it to and from UserInfo. save inserts a full row
 * once; update and the three narrow update methods change fields of the row with a given userId;
 * del empties the table; select reads back one row. Positions matter throughout: each bind array
 * follows its statement's placeholder order, and select reads cursor columns by index in the order
 * of its select list.
 */
package com.lorsanor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanor.domain.Account;
import com.lorsanor.domain.UserInfo;

/**
 * @Description: 用户资料
 * @FileName: ProfileMapper.java
 * @Package com.lorsanor.data
 */
public class ProfileMapper {

    /**
     * 31 columns, matched by 31 placeholders and by the 31 values bound in save. Saving a userId
     * that already exists changes nothing, so changed fields must go through update.
     */
    private static final String INSERT = "insert or ignore into tb_profile(userId,`username`,`password`,nickname,nicknameNew,sex,avatar,feeling,birthday,nation,province,city,nativePlace,identity,height,weight,education,job,income,bloodType,marriage,faith,smoke,drink,house,children,remoteLove,withParent,mobile,qq,avatarNew) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Sets 27 columns and matches on userId, bound last; username, password and avatarNew are left
     * as they are.
     */
    private static final String UPDATE = "update tb_profile set nickname=?,nicknameNew=?, sex= ?,avatar= ?,feeling= ?,birthday= ?,nation=?,province= ?,city= ?,nativePlace= ?,identity= ?,height= ?,weight= ?,education= ?,job= ?,income= ?,bloodType= ?,marriage= ?,faith= ?,smoke= ?,drink= ?,house= ?,children= ?,remoteLove= ?,withParent= ?,mobile= ?,qq = ? where userId = ?";

    /**
     * No where clause: every row is removed, whichever user it belongs to.
     */
    private static final String DEL = "delete from tb_profile";

    private static final String UPDATE_MOBILE = "update tb_profile set mobile = ? where userId = ?";

    private static final String UPDATE_IDENTITY = "update tb_profile set identity = ? where userId = ?";

    private static final String UPDATE_ACCOUNT = "update tb_profile set username= ?,password = ? where userId = ?";

    /**
     * limit 1 with no order by returns a single row, whichever one SQLite yields first.
     */
    private static final String SELECT = "select userId,username,password,nickname,nicknameNew,sex,avatar,feeling,birthday,nation,province,city,nativePlace,identity,height,weight,education,job,income,bloodType,marriage,faith,smoke,drink,house,children,remoteLove,withParent,mobile,qq,avatarNew from tb_profile limit 1";

    private DBHelper helper;

    /**
     * Only the shared helper is kept; the context is used only if this is the process's first
     * getInstance call.
     */
    public ProfileMapper(Context context) {

        helper = DBHelper.getInstance(context);

    }

    /**
     * 更新身份
     */
    public void updateIdentity(int userId,int identity) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        // Values are bound in SQL order, not parameter order: identity fills the set clause and
        // userId the where clause. If no row has that userId, zero rows change and no error is
        // raised.
        db.execSQL(UPDATE_IDENTITY, new Object[]{identity,userId});
    }

    /**
     * 更新手机号码
     */
    public void updateMobile(int userId,String mobile) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        // mobile fills the set clause and userId the where clause, the reverse of the parameter
        // order.
        db.execSQL(UPDATE_MOBILE, new Object[]{mobile,userId});
    }

    public void save(UserInfo userInfo) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        // Array index i feeds column i of INSERT. For example, getUsername at index 1 goes to
        // username and getAvatarNew at index 30 goes to avatarNew. Adding a column means editing
        // the column list, the placeholders and this array together.
        db.execSQL(INSERT,
                new Object[]{userInfo.getUserId(), userInfo.getUsername(), userInfo.getPassword(),
                        userInfo.getNickname(), userInfo.getNicknameNew(), userInfo.getSex(),
                        userInfo.getAvatar(), userInfo.getFeeling(), userInfo.getBirthday(),
                        userInfo.getNation(), userInfo.getProvince(), userInfo.getCity(),
                        userInfo.getNativePlace(), userInfo.getIdentity(), userInfo.getHeight(),
                        userInfo.getWeight(), userInfo.getEducation(), userInfo.getJob(),
                        userInfo.getIncome(), userInfo.getBloodType(), userInfo.getMarriage(),
                        userInfo.getFaith(), userInfo.getSmoke(), userInfo.getDrink(),
                        userInfo.getHouse(), userInfo.getChildren(), userInfo.getRemoteLove(),
                        userInfo.getWithParent(), userInfo.getMobile(), userInfo.getQq(),
                        userInfo.getAvatarNew()});
    }

    public void update(UserInfo userInfo) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        // The 28 values follow the set list in order, ending with getUserId for the where clause;
        // a userId not in the table updates zero rows.
        db.execSQL(UPDATE,
                new Object[]{userInfo.getNickname(), userInfo.getNicknameNew(),
                        userInfo.getSex(), userInfo.getAvatar(), userInfo.getFeeling(),
                        userInfo.getBirthday(), userInfo.getNation(), userInfo.getProvince(),
                        userInfo.getCity(), userInfo.getNativePlace(), userInfo.getIdentity(),
                        userInfo.getHeight(), userInfo.getWeight(), userInfo.getEducation(),
                        userInfo.getJob(), userInfo.getIncome(), userInfo.getBloodType(),
                        userInfo.getMarriage(), userInfo.getFaith(), userInfo.getSmoke(),
                        userInfo.getDrink(), userInfo.getHouse(), userInfo.getChildren(),
                        userInfo.getRemoteLove(), userInfo.getWithParent(), userInfo.getMobile(),
                        userInfo.getQq(), userInfo.getUserId()});
    }

    /**
     * 更新账号
     */
    public void updateAccount(Account account) {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        // Only getNewUsername, getNewPassword and getUserId are read from the account; they fill
        // the two set placeholders and the where clause.
        db.execSQL(UPDATE_ACCOUNT, new Object[]{account.getNewUsername(), account.getNewPassword(), account.getUserId()});

    }

    /**
     * 删除资料
     */
    public void del() {

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }

        db.execSQL(DEL);
    }

    /**
     * 查询资料
     */
    public UserInfo select() {

        // Callers always get a UserInfo, never null. With no database, no cursor or an empty
        // table, this freshly built object is returned untouched.
        UserInfo userInfo = new UserInfo();

        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            return userInfo;
        }

        Cursor cursor = db.rawQuery(SELECT, null);
        if (cursor == null || cursor.isClosed()) {
            return userInfo;
        }

        // Index k reads the k-th column of SELECT, so 0 is userId, 13 is identity and 30 is
        // avatarNew; text columns use getString and numeric ones getInt.
        if (cursor.moveToNext()) {

            userInfo = new UserInfo();

            userInfo.setUserId(cursor.getInt(0));
            userInfo.setUsername(cursor.getString(1));
            userInfo.setPassword(cursor.getString(2));
            userInfo.setNickname(cursor.getString(3));
            userInfo.setNicknameNew(cursor.getString(4));
            userInfo.setSex(cursor.getInt(5));
            userInfo.setAvatar(cursor.getString(6));
            userInfo.setFeeling(cursor.getString(7));
            userInfo.setBirthday(cursor.getString(8));
            userInfo.setNation(cursor.getInt(9));
            userInfo.setProvince(cursor.getInt(10));
            userInfo.setCity(cursor.getInt(11));
            userInfo.setNativePlace(cursor.getInt(12));
            userInfo.setIdentity(cursor.getInt(13));
            userInfo.setHeight(cursor.getInt(14));
            userInfo.setWeight(cursor.getInt(15));
            userInfo.setEducation(cursor.getInt(16));
            userInfo.setJob(cursor.getInt(17));
            userInfo.setIncome(cursor.getInt(18));
            userInfo.setBloodType(cursor.getInt(19));
            userInfo.setMarriage(cursor.getInt(20));
            userInfo.setFaith(cursor.getInt(21));
            userInfo.setSmoke(cursor.getInt(22));
            userInfo.setDrink(cursor.getInt(23));
            userInfo.setHouse(cursor.getInt(24));
            userInfo.setChildren(cursor.getInt(25));
            userInfo.setRemoteLove(cursor.getInt(26));
            userInfo.setWithParent(cursor.getInt(27));
            userInfo.setMobile(cursor.getString(28));
            userInfo.setQq(cursor.getString(29));
            userInfo.setAvatarNew(cursor.getInt(30));

        }

        // The cursor is closed whether or not a row was found.
        cursor.close();

        return userInfo;
    }

}
