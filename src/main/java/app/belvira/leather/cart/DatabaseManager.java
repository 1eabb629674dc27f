/*
 * Reads and writes the cart and recent-search tables made by DatabaseHelper. open must be called
 * first, because it creates the helper and the database handle that every other method uses; close
 * releases the helper. Cart rows are kept per buyerId, and the query methods hand back Cursors for
 * the caller to read and close.
 */
package app.belvira.leather.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private DatabaseHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;


    public DatabaseManager(Context context) {
        this.context = context;
    }


    /**
     * Matches on the row's _id and returns how many rows changed, which is 0 when no row has that
     * id.
     */
    public int updateCart(String _id, String count, String explain) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cartCount", count);
        contentValues.put("cartExplain", explain);
        return database.update("SHOPPINGCART", contentValues, "_id=?", new String[]{_id});
    }

    public Cursor findCartItem(String productId, String buyerId) {
        String query = "select * from SHOPPINGCART where productId = ? and buyerId = ?";
        // String.valueOf turns a null id into the text "null", so a null argument searches for
        // that string instead of failing.
        return database.rawQuery(query, new String[]{String.valueOf(productId), String.valueOf(buyerId)});
    }

    /**
     * Returns this so a caller can chain new DatabaseManager(context).open().
     */
    public DatabaseManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteCartItem(String id) {
        if (!isTableEmpty("SHOPPINGCART")) {
            database.delete("SHOPPINGCART", "_id=?", new String[]{id});
        }
    }

    /**
     * Reassigns database from getReadableDatabase. Once open has made the writable database, the
     * helper hands back that same instance. queryNumEntries counts every row in the named table.
     */
    public boolean isTableEmpty(String table) {
        database = dbHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(database, table);
        return (int) count == 0;
    }

    public void insertRecentSearch(String title) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        database.insert("RECENTSEARCH", null, contentValues);
    }

    public void deleteRecentSearch(String title) {
        if (!isTableEmpty("RECENTSEARCH")) {
            // Titles are not unique, so this deletes every row with a matching title.
            database.execSQL("DELETE FROM RECENTSEARCH WHERE title= ?", new Object[]{String.valueOf(title)});
        }
    }

    /**
     * The cursor is already on its first row when returned, so reading with moveToNext from here
     * would skip that row. On an empty table, moveToFirst returns false and there is no row to
     * read.
     */
    public Cursor getRecentSearches() {
        Cursor cursor = database.rawQuery("select * from RECENTSEARCH", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Always inserts a new row. It never merges with an existing row for the same product and
     * buyer; findCartItem and updateCart handle an item that is already in the cart.
     */
    public void insertCartItem(String productId, String productTitle, String productImage, String count, String explain, String sellerId, String sellerName, String buyerId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("productId", productId);
        contentValues.put("productTitle", productTitle);
        contentValues.put("productImage", productImage);
        contentValues.put("cartCount", count);
        contentValues.put("cartExplain", explain);
        contentValues.put("sellerId", sellerId);
        contentValues.put("sellerName", sellerName);
        contentValues.put("buyerId", buyerId);
        database.insert("SHOPPINGCART", null, contentValues);
    }

    public void clearCart() {
        if (!isTableEmpty("SHOPPINGCART")) {
            database.delete("SHOPPINGCART", null, null);
        }
    }

    public Cursor getCartItemsByBuyer(String buyerId) {
        String query = "select * from SHOPPINGCART where buyerId = ?";
        // No ORDER BY is given, so the rows come back in no guaranteed order.
        return database.rawQuery(query, new String[]{String.valueOf(buyerId)});
    }

    public void clearRecentSearches() {
        if (!isTableEmpty("RECENTSEARCH")) {
            database.delete("RECENTSEARCH", null, null);
        }
    }
}
