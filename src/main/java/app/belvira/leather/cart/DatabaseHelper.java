/*
 * Creates the SQLite file "SAMPLE.DB" with a shopping-cart table and a recent-search table. When
 * the version number rises, it drops both tables and builds them again, so their rows are lost on
 * upgrade.
 */
package app.belvira.leather.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {




    public DatabaseHelper(Context context) {
        super(context, "SAMPLE.DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every cart column except _id is TEXT, including cartCount, so counts are stored and read
        // back as strings.
        String CREATE_SHOPPINGCART_TABLE = "CREATE TABLE IF NOT EXISTS SHOPPINGCART" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, productId TEXT , productTitle TEXT , productImage TEXT , " +
                "cartCount TEXT , cartExplain TEXT , sellerId TEXT , sellerName TEXT , buyerId TEXT );";
        db.execSQL(CREATE_SHOPPINGCART_TABLE);

        String CREATE_RECENTSEARCH_TABLE = "CREATE TABLE IF NOT EXISTS RECENTSEARCH" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT );";
        db.execSQL(CREATE_RECENTSEARCH_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both CREATE statements use IF NOT EXISTS, so running onCreate after each drop only
        // recreates the table that is missing.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS SHOPPINGCART");
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS RECENTSEARCH");
            onCreate(db);
        }
    }

}
