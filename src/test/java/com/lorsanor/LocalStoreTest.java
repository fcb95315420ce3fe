/*
 * Exercises the app's local SQLite store through ProfileMapper, MsgMapper and MsgService under
 * Robolectric, with every object built on the one application context. Each test first empties the
 * tables it uses, since rows left by an earlier test would change the counts. The profile test
 * saves one profile, reads it back and checks that update rewrites the profile fields but keeps
 * the stored password. The message test stores 2003 messages at once and checks the unread cap,
 * the purge down to 2000 and an empty store.
 */
package com.lorsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.lorsanor.data.DBHelper;
import com.lorsanor.data.MsgMapper;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local SQLite store: the own profile and the messages. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Every mapper and service below is built on this same context, so they all read and write the
     * same database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void profileIsSavedSelectedAndUpdated() {
        ProfileMapper mapper = new ProfileMapper(context);
        mapper.del(); // the store outlives a test, as the app's DBHelper is one per process
        // Once the table is emptied, select() still hands back an object, but one with a null user
        // id, so an empty profile table yields an empty UserInfo rather than null.
        assertNull(mapper.select().getUserId());

        UserInfo user = new UserInfo();
        user.setUserId(10001);
        user.setUsername("u10001");
        user.setPassword("secret");
        user.setNickname("小李");
        user.setSex(1);
        user.setHeight(172);
        mapper.save(user);

        UserInfo stored = mapper.select();
        assertEquals(Integer.valueOf(10001), stored.getUserId());
        assertEquals("u10001", stored.getUsername());
        assertEquals("小李", stored.getNickname());
        assertEquals(Integer.valueOf(172), stored.getHeight());

        stored.setNickname("老李");
        stored.setHeight(180);
        stored.setPassword("changed");
        // The password changed on the object just above is what lets the last check show which
        // columns update writes.
        mapper.update(stored);
        UserInfo updated = mapper.select();
        assertEquals("老李", updated.getNickname());
        assertEquals(Integer.valueOf(180), updated.getHeight());
        assertEquals("secret", updated.getPassword()); // update leaves the account columns alone
    }

    /**
     * Turns a count of seconds into a zero-padded send-time string. For example, i = 90061 gives
     * day field 1 + 1 = 2, hour 25 % 24 = 1, minute 1501 % 60 = 1 and second 1, so the string ends
     * in "-02 01:01:01". The fixed widths make these strings sort as text in time order.
     */
    private static String time(int i) {
        return String.format("2026-01-%02d %02d:%02d:%02d", 1 + i / 86400, i / 3600 % 24, i / 60 % 60, i % 60);
    }

    @Test
    public void unreadCountIsCappedAndOldMessagesArePurgedPast2000() {
        MsgMapper mapper = new MsgMapper(context);
        MsgService service = new MsgService(context);
        mapper.deleteAll();
        List<Msg> list = new ArrayList<>();
        for (int i = 1; i <= 2003; i++) {
            // Message i is sent at time(2003 - i), so a higher id means an earlier send: id 1 is
            // the newest at 2002 seconds and id 2003 the oldest at 0. The sender cycles through
            // five ids, and the fifth argument alternates between 1 and 0.
            list.add(new Msg(i, 20000 + i % 5, 10001, "m" + i, i % 2, 1, time(2003 - i)));
        }
        mapper.save(list);
        // Over a thousand rows carry each value of the alternating flag, yet the service reports
        // 99, which is the cap named in the test.
        assertEquals(99, service.getUnreadCount());

        // Purging keeps the 2000 newest by send time, so 2003 - 2000 = 3 rows go. By the times
        // chosen above, these are ids 2001 to 2003.
        service.deleteExpireMsg();
        assertEquals(2000, mapper.selectCount());
        // the three oldest by send time (the highest ids here) are the ones gone
        Cursor cursor = DBHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select count(*) from tb_msg where id > ?", new String[]{"2000"});
        // A count(*) query always returns exactly one row, so moveToFirst needs no check here.
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();

        mapper.deleteAll();
        // On an empty table the count is 0, not the capped value.
        assertEquals(0, service.getUnreadCount());
    }
}
