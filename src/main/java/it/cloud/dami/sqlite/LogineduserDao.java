/*
 * Keeps a local copy of a signed-in user's profile in the logineduser table, one row per account.
 * Each method opens the database through the helper, does one query or write, and closes it again.
 * add calls find first so an account is never inserted twice. update changes the row whose account
 * is stored under "admin" in the "config" preferences. find never returns null; when nothing
 * matches it hands back an empty LoginedUser.
 */
package it.cloud.dami.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.cloud.dami.tools.LoginedUser;

public class LogineduserDao {
    private
    SqliteLoginedUserHelper helper;
    Context mContext;
    SharedPreferences sp;

    public LogineduserDao(Context context) {
        helper = new SqliteLoginedUserHelper(context);
        this.mContext = context;
        // Private "config" preferences; update reads the current account from them under the key
        // "admin".
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    // Inserts the user unless the account is already stored; returns false only if the insert fails
    public boolean add(LoginedUser loginedUser) {
        // Starts true, so an account that is already stored counts as success without anything
        // being written.
        boolean flag = true;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        LogineduserDao dao = new LogineduserDao(mContext);
        // The duplicate test depends on find returning an object with no account set when no row
        // matches.
        if (dao.find(loginedUser.getAccount()).getAccount() == null) {
            values.put("account", loginedUser.getAccount());
            values.put("coupons", loginedUser.getCoupons());
            values.put("diamond", loginedUser.getDiamond());
            values.put("userexp", loginedUser.getUserExp());
            values.put("fans", loginedUser.getFans());
            values.put("focus", loginedUser.getFocus());
            values.put("image", loginedUser.getImage());
            values.put("anchorexp", loginedUser.getAnchorExp());
            values.put("userlevel", loginedUser.getUserLevel());
            values.put("anchorlevel", loginedUser.getAnchorLevel());
            values.put("nick_name", loginedUser.getNickName());
            // The boolean is stored in a numeric column; find turns it back into a boolean by
            // testing for a value above zero.
            values.put("push", loginedUser.isPush());
            values.put("sex", loginedUser.getSex());
            values.put("signature", loginedUser.getSignature());
            values.put("tel", loginedUser.getTel());
            values.put("token", loginedUser.getToken());
            values.put("uid", loginedUser.getUid());

            long result = db.insert("logineduser", null, values);
            // SQLiteDatabase.insert returns -1 on failure and a row id otherwise.
            flag = (result != -1);
        }
        db.close();
        return flag;
    }

    public boolean delete(String account) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowcount = db.delete("logineduser", "account=?", new String[]{account});
        db.close();
        // True if at least one row with that account was removed, and false if none matched.
        return (rowcount != 0);
    }

    /**
     * Reads only the first matching row, mapping each column by name. On no match the returned
     * object keeps its defaults, which add treats as "not stored".
     */
    public LoginedUser find(String username) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("logineduser", null, "account=?", new
                String[]{username}, null, null, null);
        LoginedUser logineduser = new LoginedUser();
        if (cursor.moveToNext()) {
            logineduser.setAccount(username);
            logineduser.setCoupons(cursor.getInt(cursor.getColumnIndex("coupons")));
            logineduser.setDiamond(cursor.getInt(cursor.getColumnIndex("diamond")));
            logineduser.setUserExp(cursor.getInt(cursor.getColumnIndex("userexp")));
            logineduser.setAnchorExp(cursor.getInt(cursor.getColumnIndex("anchorexp")));
            logineduser.setFans(cursor.getInt(cursor.getColumnIndex("fans")));
            logineduser.setFocus(cursor.getInt(cursor.getColumnIndex("focus")));
            logineduser.setImage(cursor.getString(cursor.getColumnIndex("image")));
            logineduser.setUserLevel(cursor.getInt(cursor.getColumnIndex("userlevel")));
            logineduser.setAnchorLevel(cursor.getInt(cursor.getColumnIndex("anchorlevel")));
            logineduser.setNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
            logineduser.setPush(cursor.getInt(cursor.getColumnIndex("push")) > 0);
            logineduser.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            logineduser.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
            logineduser.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            logineduser.setToken(cursor.getString(cursor.getColumnIndex("token")));
            logineduser.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
        }
        cursor.close();
        db.close();
        return logineduser;
    }

    /**
     * Writes msg into the single column named by str, so str must be an existing column name.
     * Returns false when no row has the account saved under "admin".
     */
    public boolean update(String str, String msg) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(str, msg);
        String account = sp.getString("admin", null);
        int rowcount = db.update("logineduser", values, "account=?", new String[]{account});
        db.close();
        return (rowcount != 0);
    }
}
