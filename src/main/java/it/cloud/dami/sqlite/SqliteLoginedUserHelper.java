/*
 * Creates and opens the local cloud.db database at schema version 1. onCreate builds the
 * logineduser table whose column names LogineduserDao writes and reads by name. onUpgrade does
 * nothing, so raising the version number leaves the existing table unchanged.
 */
package it.cloud.dami.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteLoginedUserHelper extends SQLiteOpenHelper {

    public SqliteLoginedUserHelper(Context context) {
        // onCreate runs only when cloud.db does not exist yet, so editing the table statement does
        // not change an already installed database.
        super(context, "cloud.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite treats declared types such as varchar(20) or int(11) as type affinities only, and
        // does not enforce the stated lengths.
        db.execSQL("create table logineduser " +
                "(uid  integer primarykey," +
                "account varchar(20) DEFAULT NULL," +
                "tel varchar(20) DEFAULT NULL," +
                "nick_name varchar(50) DEFAULT NULL," +
                "sex int(11) DEFAULT NULL," +
                "userlevel int(11) DEFAULT NULL," +
                "anchorlevel int(11) DEFAULT NULL," +
                "exp int(11) DEFAULT NULL," +
                "image varchar(30) DEFAULT NULL," +
                "diamond int(11) DEFAULT NULL," +
                "focus int(11) DEFAULT NULL," +
                "fans int(11) DEFAULT NULL," +
                "coupons int(11) DEFAULT NULL," +
                "anchorexp int(11) DEFAULT NULL," +
                "userexp int(11) DEFAULT NULL," +
                "push tinyint(1) DEFAULT NULL," +
                "signature varchar(128) DEFAULT NULL," +
                "token varchar(128) DEFAULT NULL" + ")");
    }

    /**
     * Called only when the version passed above is higher than the stored one; its empty body
     * leaves the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
