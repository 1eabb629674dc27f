/*
 * Stand-in for the app's web backend (its PHP scripts on twelve *.example hosts cannot be had here):
 * one method per script, each computing its reply from the request's form fields and the data in
 * the stand-in's database (schema.sql, seed.sql). The contract is the one the app's request and
 * parse code reads. Every key the app reads is present on the path where
 * it reads it; values are strings ("" for none), booleans where the app calls getBoolean.
 */
package stub.backend;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Scripts {
    private Scripts() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern CART_ITEM = Pattern.compile("productIdLists\\[(\\d+)]");

    // ---- A. Onboarding and account ------------------------------------------------------------

    /** sms.php: makes a 6-digit code for the number (an unexpired one is reused) and "sends" it. */
    static Map<String, Object> sms(Map<String, String> f) throws SQLException {
        String phone = param(f, "phone_number");
        if (!phone.matches("00\\d{7,15}")) return reply("error", true);
        String code = value("SELECT code FROM verification_codes WHERE phone = ? AND expires_at > LOCALTIMESTAMP", phone);
        if (code == null) {
            code = String.valueOf(100000 + RANDOM.nextInt(900000));
            update("MERGE INTO verification_codes (phone, code, expires_at, attempts) KEY (phone)"
                    + " VALUES (?, ?, DATEADD('MINUTE', 10, LOCALTIMESTAMP), 0)", phone, code);
        }
        System.out.println("SMS to " + phone + ": " + code); // the SMS gateway's stand-in
        return reply("error", false, "code", "");
    }

    /** sms_demo.php: only demo numbers; their fixed code becomes the pending one. */
    static Map<String, Object> smsDemo(Map<String, String> f) throws SQLException {
        String phone = param(f, "phone_number");
        String code = value("SELECT code FROM demo_phones WHERE phone = ?", phone);
        if (code == null) return reply("error", true);
        update("MERGE INTO verification_codes (phone, code, expires_at, attempts) KEY (phone)"
                + " VALUES (?, ?, DATEADD('MINUTE', 10, LOCALTIMESTAMP), 0)", phone, code);
        return reply("error", false);
    }

    /** verification.php: checks the code; on a match finds the user by phone, creating one if new. */
    static Map<String, Object> verification(Map<String, String> f) throws SQLException {
        String phone = param(f, "phone_number");
        String typed = asciiDigits(param(f, "register_id"));
        Map<String, Object> pending = row("SELECT code, attempts FROM verification_codes"
                + " WHERE phone = ? AND expires_at > LOCALTIMESTAMP", phone);
        if (pending == null) pending = row("SELECT code, 0 AS attempts FROM demo_phones WHERE phone = ?", phone);
        if (pending == null || num(pending.get("attempts"), 0) >= 5) {
            return reply("error", true, "exist", false, "error_msg", "failed");
        }
        if (!pending.get("code").equals(typed)) {
            update("UPDATE verification_codes SET attempts = attempts + 1 WHERE phone = ?", phone);
            return reply("error", true, "exist", false, "error_msg", "incorrect_code");
        }
        update("DELETE FROM verification_codes WHERE phone = ?", phone);
        String userSql = "SELECT id, person_name, store_name, is_guest, is_seller, job_id, main_job_id FROM stores WHERE phone = ?";
        Map<String, Object> user = row(userSql, phone);
        if (user == null) {
            String country = value("SELECT id FROM countries WHERE ? LIKE '00' || phonecode || '%'"
                    + " ORDER BY LENGTH(phonecode) DESC LIMIT 1", phone);
            update("INSERT INTO stores (phone, country_id) VALUES (?, ?)", phone, country == null ? null : Integer.valueOf(country));
            user = row(userSql, phone);
        }
        boolean exist = !user.get("person_name").equals("") || user.get("is_seller").equals("1");
        return reply("error", false, "error_msg", "ok", "exist", exist,
                "m_store_id", user.get("id"),
                "is_guest", user.get("is_guest").equals("1"),
                "user_job_id", user.get("job_id"),
                "user_main_job_id", user.get("main_job_id"),
                "user_store_name", user.get("store_name"));
    }

    /** addStoreGuest.php: registers the signed-in user as a guest under the name typed. */
    static Map<String, Object> addStoreGuest(Map<String, String> f) throws SQLException {
        int user = id(param(f, "store_id"));
        String name = param(f, "person_name");
        if (name.isEmpty() || value("SELECT id FROM stores WHERE id = ?", user) == null) return reply("error", true);
        String country = value("SELECT id FROM countries WHERE id = ?", id(param(f, "country_id")));
        update("UPDATE stores SET person_name = ?, city = ?, city_id = ?, country_id = COALESCE(CAST(? AS INT), country_id),"
                        + " app_version = ?, is_guest = 1, registered_at = COALESCE(registered_at, LOCALTIMESTAMP),"
                        + " shenase = CASE WHEN shenase = '' THEN CAST(100000 + id AS VARCHAR) ELSE shenase END"
                        + " WHERE id = ?",
                name, param(f, "city"), param(f, "city_id"), country == null ? null : Integer.valueOf(country),
                param(f, "version"), user);
        return reply("error", false);
    }

    /** setSingleShop.php: makes the user a customer of the shop that owns the app. */
    static Map<String, Object> setSingleShop(Map<String, String> f) throws SQLException {
        String shop = value("SELECT shop_id FROM apps WHERE name = ?", param(f, "app_name"));
        int user = id(param(f, "user_id"));
        if (shop == null || value("SELECT id FROM stores WHERE id = ?", user) == null) return reply("success", 0);
        update("MERGE INTO shop_customers (shop_id, customer_id) KEY (shop_id, customer_id) VALUES (?, ?)",
                Integer.valueOf(shop), user);
        return reply("success", 1);
    }

    /** getShopId.php: the seller shop that owns the app of this name ("" while no shop has it). */
    static Map<String, Object> getShopId(Map<String, String> f) throws SQLException {
        String shop = value("SELECT shop_id FROM apps WHERE name = ?", param(f, "name"));
        return shop == null ? reply("success", 0, "m_shop_id", "") : reply("success", 1, "m_shop_id", shop);
    }

    /** getUserInfo.php: the user's name, shenase and country. */
    static Map<String, Object> getUserInfo(Map<String, String> f) throws SQLException {
        List<Map<String, Object>> user = rows("SELECT s.person_name AS m_person_name, s.store_name AS m_store_name,"
                + " s.shenase AS m_shenase, s.country_id AS m_country_id, c.phonecode AS m_country_phonecode"
                + " FROM stores s LEFT JOIN countries c ON c.id = s.country_id WHERE s.id = ?", id(param(f, "store_id")));
        return user.isEmpty() ? reply("success", 0) : reply("success", 1, "reserves", user);
    }

    /** getmessage.php: the messages in force today, newest first. */
    static Map<String, Object> getmessage(Map<String, String> f) throws SQLException {
        return reply("success", 1, "reserves", rows("SELECT id AS m_id, title AS m_title, short_content AS m_short_content,"
                + " big_content AS m_big_content, link AS m_link, FORMATDATETIME(start_date, 'yyyy/MM/dd') AS m_start_date"
                + " FROM messages WHERE active = 1 AND start_date <= CURRENT_DATE"
                + " AND (end_date IS NULL OR end_date >= CURRENT_DATE) ORDER BY start_date DESC, id DESC"));
    }

    /** checkUpdate.php: an update exists when the app's version_code is above the version sent. */
    static Map<String, Object> checkUpdate(Map<String, String> f) throws SQLException {
        Map<String, Object> app = row("SELECT version_code, version_name FROM apps WHERE name = ?", param(f, "name"));
        boolean update = app != null && num(app.get("version_code"), 0) > num(param(f, "version"), 0);
        return reply("update", update, "m_new_version_name", update ? app.get("version_name") : "");
    }

    /** getCountrysLng.php: every country, names in the language asked for (English otherwise). */
    static Map<String, Object> getCountrysLng(Map<String, String> f) throws SQLException {
        String lang = param(f, "language");
        // Sorted by name descending: the app lists them in reverse order.
        return reply("success", 1, "countrys", rows("SELECT id AS m_country_id, iso AS m_country_iso,"
                + " CASE WHEN ? = 'fa' AND name_fa <> '' THEN name_fa ELSE name_en END AS m_country_name,"
                + " CASE WHEN ? = 'fa' AND nicename_fa <> '' THEN nicename_fa ELSE nicename_en END AS m_country_nicename,"
                + " iso3 AS m_country_iso3, numcode AS m_country_numcode, phonecode AS m_country_phonecode"
                + " FROM countries ORDER BY 4 DESC", lang, lang));
    }

    /** getUserCountryLng.php: the country's name in the language asked for. */
    static Map<String, Object> getUserCountryLng(Map<String, String> f) throws SQLException {
        String title = value("SELECT CASE WHEN ? = 'fa' AND nicename_fa <> '' THEN nicename_fa ELSE nicename_en END"
                + " FROM countries WHERE id = ?", param(f, "language"), id(param(f, "country_id")));
        return title == null ? reply("success", 0) : reply("success", 1, "m_country_title", title);
    }

    // ---- B. Catalogue browsing ------------------------------------------------------------------

    /** getProductMenuHeaderConfirm.php: the shop's headers with their count of active products. */
    static Map<String, Object> getProductMenuHeaderConfirm(Map<String, String> f) throws SQLException {
        return paged(f, "menus", rows("SELECT h.id AS m_header_id, h.title AS m_header_title,"
                + " (SELECT COUNT(*) FROM product_copies c JOIN menu_subs s ON s.id = c.sub_id JOIN menu_mains m ON m.id = s.main_id"
                + " WHERE m.header_id = h.id AND c.active = 1) AS m_item_count"
                + " FROM menu_headers h WHERE h.shop_id = ? ORDER BY h.sort_no, h.id", id(param(f, "store_id"))));
    }

    /** getProductMenuMainConfirm.php: the header's mains with their count of active products. */
    static Map<String, Object> getProductMenuMainConfirm(Map<String, String> f) throws SQLException {
        return paged(f, "menus", rows("SELECT m.id AS m_main_id, m.title AS m_main_title,"
                + " (SELECT COUNT(*) FROM product_copies c JOIN menu_subs s ON s.id = c.sub_id"
                + " WHERE s.main_id = m.id AND c.active = 1) AS m_item_count"
                + " FROM menu_mains m WHERE m.header_id = ? ORDER BY m.sort_no, m.id", id(param(f, "header_id"))));
    }

    /** getProductMenuSubConfirm.php: the main's subs; with no main, every sub holding the app's products. */
    static Map<String, Object> getProductMenuSubConfirm(Map<String, String> f) throws SQLException {
        String main = param(f, "main_id");
        return paged(f, "menus", rows("SELECT s.id AS m_sub_id, s.title AS m_sub_title,"
                + " (SELECT COUNT(*) FROM product_copies c WHERE c.sub_id = s.id AND c.active = 1) AS m_item_count"
                + " FROM menu_subs s WHERE (? <> '' AND s.main_id = ?) OR (? = '' AND EXISTS (SELECT 1 FROM product_copies c"
                + " WHERE c.sub_id = s.id AND c.active = 1 AND c.shop_id IN (SELECT shop_id FROM apps)))"
                + " ORDER BY s.main_id, s.sort_no, s.id", main, id(main), main));
    }

    /** getSubMenuFilterForProducts.php: the subs holding the shop's active products that match the text. */
    static Map<String, Object> getSubMenuFilterForProducts(Map<String, String> f) throws SQLException {
        String main = param(f, "main_id");
        String text = like(param(f, "search_text"));
        return paged(f, "menus", rows("SELECT s.id AS m_sub_id, s.title AS m_sub_title, COUNT(*) AS m_item_count"
                + " FROM product_copies c JOIN products p ON p.id = c.product_id JOIN menu_subs s ON s.id = c.sub_id"
                + " WHERE c.shop_id = ? AND c.active = 1 AND (LOWER(p.title) LIKE ? OR LOWER(p.full_text) LIKE ?)"
                + " AND (? = '' OR s.main_id = ?)"
                + " GROUP BY s.id, s.title, s.main_id, s.sort_no ORDER BY s.main_id, s.sort_no, s.id",
                id(param(f, "store_id")), text, text, main, id(main)));
    }

    /** getFilterStoreProductList.php: the shop's active products, filtered by main, sub and text, newest first. */
    static Map<String, Object> getFilterStoreProductList(Map<String, String> f) throws SQLException {
        String main = param(f, "main_category_id");
        String sub = param(f, "category_id");
        String current = param(f, "current_product_id");
        String text = like(param(f, "search_text"));
        Map<String, Object> reply = paged(f, "reserves", rows("SELECT c.id AS m_product_copy_id, p.id AS m_id,"
                + " p.title AS m_title, p.full_text AS m_full_text, s.title AS m_menu_category_title, s.id AS m_menu_category_id,"
                + " s.main_id AS m_menu_main_id, m.header_id AS m_menu_header_id, p.sub_job_id AS m_sub_job_id,"
                + " p.main_job_id AS m_main_job_id, c.shop_id AS m_store_id, st.shenase AS m_shenase, st.country_id AS m_country_id,"
                + " (SELECT MIN(pr.price) FROM prices pr WHERE pr.copy_id = c.id) AS m_price,"
                + " CASE WHEN p.video <> '' THEN '1' ELSE '0' END AS m_has_video"
                + " FROM product_copies c JOIN products p ON p.id = c.product_id JOIN menu_subs s ON s.id = c.sub_id"
                + " JOIN menu_mains m ON m.id = s.main_id JOIN stores st ON st.id = c.shop_id"
                + " WHERE c.shop_id = ? AND c.active = 1 AND (LOWER(p.title) LIKE ? OR LOWER(p.full_text) LIKE ?)"
                + " AND (? = '' OR s.main_id = ?) AND (? = '' OR c.sub_id = ?) AND (? = '' OR p.id <> ?)"
                + " ORDER BY c.created_at DESC, c.id DESC",
                id(param(f, "store_id")), text, text, main, id(main), sub, id(sub), current, id(current)));
        for (Object o : (List<?>) reply.get("reserves")) {
            @SuppressWarnings("unchecked") Map<String, Object> product = (Map<String, Object>) o;
            pictures(product, product.get("m_id"), "m_pic_url", "m_pic_url2", "m_pic_url3", "m_pic_url4",
                    "m_pic_url5", "m_pic_url6", "m_pic_url7", "m_pic_url8");
        }
        return reply;
    }

    /** getAds.php: the shop's shown ads whose Jalali date range holds current_date, in this language or all. */
    static Map<String, Object> getAds(Map<String, String> f) throws SQLException {
        String today = jalali(param(f, "current_date"));
        return reply("success", 1, "reserves", urls(rows("SELECT id AS m_id, title AS m_title, file AS m_pic_url,"
                + " start_date AS m_start_date, end_date AS m_end_date, shop_id AS m_store_id, is_show AS m_is_show"
                + " FROM ads WHERE shop_id = ? AND is_show = 1 AND start_date <= ? AND end_date >= ? AND lang IN (?, '')"
                + " ORDER BY sort_no, id", id(param(f, "store_id")), today, today, param(f, "language")), "m_pic_url"));
    }

    /** getProductDetail.php: one product copy (product_id is the copy id). */
    static Map<String, Object> getProductDetail(Map<String, String> f) throws SQLException {
        Map<String, Object> product = row("SELECT p.id AS m_id, c.id AS m_product_copy_id, c.shop_id AS m_store_id,"
                + " p.title AS m_title, p.full_text AS m_full_text, s.id AS m_menu_category_id, s.title AS m_menu_category_title,"
                + " CASE WHEN p.video <> '' THEN '1' ELSE '0' END AS m_has_video"
                + " FROM product_copies c JOIN products p ON p.id = c.product_id JOIN menu_subs s ON s.id = c.sub_id"
                + " WHERE c.id = ?", id(param(f, "product_id")));
        if (product == null) return reply("success", 0, "error_message", "not_found");
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(product);
        pictures(reply, product.get("m_id"), "m_pic_url", "m_pic_url1", "m_pic_url2", "m_pic_url3",
                "m_pic_url4", "m_pic_url5", "m_pic_url6", "m_pic_url7");
        return reply;
    }

    /** getPriceListOneProduct.php: the copy's price rows (the product's when no copy id is sent). */
    static Map<String, Object> getPriceListOneProduct(Map<String, String> f) throws SQLException {
        String copy = param(f, "product_copy_id");
        return paged(f, "reserves", rows("SELECT pr.id AS m_row_id, pr.detail AS m_detail, pr.price AS m_price,"
                + " pr.unit AS m_unit, pr.price_date AS m_date FROM prices pr JOIN product_copies c ON c.id = pr.copy_id"
                + " WHERE (? <> '' AND pr.copy_id = ?) OR (? = '' AND c.product_id = ?)"
                + " ORDER BY pr.copy_id, pr.sort_no, pr.id", copy, id(copy), copy, id(param(f, "product_id"))));
    }

    /** getVideoStatus.php: the product's video (product_id is the product id, else a copy id). */
    static Map<String, Object> getVideoStatus(Map<String, String> f) throws SQLException {
        int product = id(param(f, "product_id"));
        String video = value("SELECT video FROM products WHERE id = ?", product);
        if (video == null) {
            video = value("SELECT p.video FROM product_copies c JOIN products p ON p.id = c.product_id WHERE c.id = ?", product);
        }
        return video == null || video.isEmpty()
                ? reply("m_status", "dont-exist-video", "m_video_url", "")
                : reply("m_status", "exist-video", "m_video_url", Backend.mediaUrl(video));
    }

    /** getPhone.php: the seller's numbers, local ones apart from their city codes. */
    static Map<String, Object> getPhone(Map<String, String> f) throws SQLException {
        List<Map<String, Object>> phones = rows("SELECT s.tel AS m_phone, s.tel2 AS m_phone2, s.mobile AS m_mobile,"
                + " s.fax AS m_fax, s.whatsapp AS m_whatsapp, s.tel_city_code AS m_city_code_phone,"
                + " s.tel2_city_code AS m_city_code_phone2, s.fax_city_code AS m_city_code_fax,"
                + " '00' || c.phonecode AS m_country_code,"
                + " CASE WHEN ? = 'fa' AND c.nicename_fa <> '' THEN c.nicename_fa ELSE c.nicename_en END AS m_country_title"
                + " FROM stores s LEFT JOIN countries c ON c.id = s.country_id WHERE s.id = ?",
                param(f, "language"), id(param(f, "store_id")));
        return phones.isEmpty() ? reply("success", 0) : reply("success", 1, "reserves", phones);
    }

    /** getStoreInfo.php: the shop's contact record, full international numbers, images and video. */
    static Map<String, Object> getStoreInfo(Map<String, String> f) throws SQLException {
        int shop = id(param(f, "store_id"));
        Map<String, Object> store = row("SELECT CASE WHEN s.tel = '' THEN '' ELSE '00' || c.phonecode || s.tel_city_code || s.tel END AS m_phone,"
                + " CASE WHEN s.tel2 = '' THEN '' ELSE '00' || c.phonecode || s.tel2_city_code || s.tel2 END AS m_phone2,"
                + " s.mobile AS m_mobile, s.whatsapp AS m_whatsapp, s.email AS m_email, s.website AS m_website,"
                + " s.address AS m_address, s.instagram AS m_instagram, s.about AS m_about_shop,"
                + " '00' || c.phonecode AS m_country_phone_code, s.person_name AS m_person_name, s.store_name AS m_store_name,"
                + " s.video AS m_video FROM stores s LEFT JOIN countries c ON c.id = s.country_id WHERE s.id = ?", shop);
        if (store == null) return reply("success", 0);
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(store);
        reply.put("m_video", Backend.mediaUrl((String) store.get("m_video")));
        reply.put("images", urls(rows("SELECT file AS m_image FROM store_images WHERE store_id = ? ORDER BY sort_no, id", shop), "m_image"));
        return reply;
    }

    /** getSupportInfo.php: the app's support contact record. */
    static Map<String, Object> getSupportInfo(Map<String, String> f) throws SQLException {
        Map<String, Object> support = row("SELECT tel AS m_phone, tel2 AS m_phone2, mobile AS m_mobile, whatsapp AS m_whatsapp,"
                + " email AS m_email, website AS m_website, address AS m_address, instagram AS m_instagram,"
                + " about AS m_about_shop, country_phone_code AS m_country_phone_code FROM support_info ORDER BY id LIMIT 1");
        if (support == null) return reply("success", 0);
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(support);
        return reply;
    }

    // ---- C. Catalogs and gallery ----------------------------------------------------------------

    /** getCatalogList.php: the shop's catalogs. */
    static Map<String, Object> getCatalogList(Map<String, String> f) throws SQLException {
        return paged(f, "pdf", rows("SELECT id AS m_catalog_id, title AS m_catalog_title FROM catalogs"
                + " WHERE shop_id = ? ORDER BY sort_no, id", id(param(f, "store_id"))));
    }

    /** getCatalogImageList.php: one catalog's images in order. */
    static Map<String, Object> getCatalogImageList(Map<String, String> f) throws SQLException {
        int catalog = id(param(f, "pdf_id"));
        if (value("SELECT id FROM catalogs WHERE id = ?", catalog) == null) return reply("success", 0, "error_message", "not_found");
        return paged(f, "images", urls(rows("SELECT id AS m_id, file AS m_pic_url,"
                + " (SELECT COUNT(*) FROM catalog_images a WHERE a.catalog_id = i.catalog_id) AS m_total_count"
                + " FROM catalog_images i WHERE i.catalog_id = ? ORDER BY sort_no, id", catalog), "m_pic_url"));
    }

    /** getPdfCatalogImageList.php: all of one catalog's image URLs. */
    static Map<String, Object> getPdfCatalogImageList(Map<String, String> f) throws SQLException {
        int catalog = id(param(f, "pdf_id"));
        if (value("SELECT id FROM catalogs WHERE id = ?", catalog) == null) return reply("success", 0);
        return reply("success", 1, "images", urls(rows("SELECT file AS m_pic_url FROM catalog_images"
                + " WHERE catalog_id = ? ORDER BY sort_no, id", catalog), "m_pic_url"));
    }

    /** getGalleryList.php: the shop's galleries. */
    static Map<String, Object> getGalleryList(Map<String, String> f) throws SQLException {
        return paged(f, "gallery", rows("SELECT id AS m_gallery_id, title AS m_gallery_title FROM galleries"
                + " WHERE shop_id = ? ORDER BY sort_no, id", id(param(f, "store_id"))));
    }

    /** getGalleryImageList.php: one gallery's images in order. */
    static Map<String, Object> getGalleryImageList(Map<String, String> f) throws SQLException {
        int gallery = id(param(f, "gallery_id"));
        if (value("SELECT id FROM galleries WHERE id = ?", gallery) == null) return reply("success", 0, "error_message", "not_found");
        return paged(f, "images", urls(rows("SELECT id AS m_id, file AS m_pic_url,"
                + " (SELECT COUNT(*) FROM gallery_images a WHERE a.gallery_id = i.gallery_id) AS m_total_count"
                + " FROM gallery_images i WHERE i.gallery_id = ? ORDER BY sort_no, id", gallery), "m_pic_url"));
    }

    // ---- D. Orders and invoices -----------------------------------------------------------------

    /** AddShoppingCart.php: places the cart as one order of the customer with the seller. */
    static Map<String, Object> addShoppingCart(Map<String, String> f) throws SQLException {
        int customer = id(param(f, "customer_id"));
        int seller = id(param(f, "seller_id"));
        TreeMap<Integer, String> copies = new TreeMap<>(); // index -> copy id, in index order
        for (Map.Entry<String, String> e : f.entrySet()) {
            Matcher m = CART_ITEM.matcher(e.getKey());
            if (m.matches()) copies.put(Integer.valueOf(m.group(1)), e.getValue().trim());
        }
        if (value("SELECT id FROM stores WHERE id = ?", customer) == null) return reply("success", 0, "error", "کاربر شناخته نشد");
        if (value("SELECT id FROM stores WHERE id = ? AND is_seller = 1", seller) == null) return reply("success", 0, "error", "فروشنده شناخته نشد");
        if (copies.isEmpty()) return reply("success", 0, "error", "سبد خرید خالی است");
        List<Object[]> items = new ArrayList<>();
        for (Map.Entry<Integer, String> e : copies.entrySet()) {
            int count = num(param(f, "countLists[" + e.getKey() + "]"), 0);
            Map<String, Object> product = row("SELECT p.title, (SELECT i.file FROM product_images i WHERE i.product_id = p.id"
                    + " ORDER BY i.sort_no, i.id LIMIT 1) AS image FROM product_copies c JOIN products p ON p.id = c.product_id"
                    + " WHERE c.id = ? AND c.active = 1 AND c.shop_id = ?", id(e.getValue()), seller);
            if (product == null) return reply("success", 0, "error", "محصول " + e.getValue() + " موجود نیست");
            if (count < 1) return reply("success", 0, "error", "تعداد نادرست است");
            items.add(new Object[] {id(e.getValue()), product.get("title"), product.get("image"), count,
                    param(f, "explainLists[" + e.getKey() + "]")});
        }
        Connection db = Backend.db();
        db.setAutoCommit(false);
        try {
            int order = insert("INSERT INTO orders (customer_id, seller_id, order_date, status, created_at)"
                    + " VALUES (?, ?, CURRENT_DATE, '0', LOCALTIMESTAMP)", customer, seller);
            for (Object[] item : items) {
                update("INSERT INTO order_items (order_id, copy_id, title, image, quantity, note, availability)"
                        + " VALUES (?, ?, ?, ?, ?, ?, '0')", order, item[0], item[1], item[2], item[3], item[4]);
            }
            db.commit();
            return reply("success", 1, "m_order_id", String.valueOf(order));
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    private static final String ORDER_HEADER = "SELECT v.id AS invoice_id, o.id AS m_row_id,"
            + " FORMATDATETIME(o.order_date, 'yyyy/MM/dd') AS m_date, o.status AS m_status,"
            + " (SELECT COUNT(*) FROM order_items i WHERE i.order_id = o.id) AS m_count,"
            + " o.seller_id AS m_seller_shop_id, s.store_name AS m_seller_shop_name"
            + " FROM orders o JOIN stores s ON s.id = o.seller_id LEFT JOIN invoices v ON v.order_id = o.id";

    private static final String ORDER_ITEMS = "SELECT i.id AS m_row_id, i.copy_id AS m_product_id,"
            + " i.title AS m_product_title, i.image AS m_product_image, i.quantity AS m_product_count, i.note AS m_explain,"
            + " o.seller_id AS m_parent_id, i.availability AS m_parent_reply"
            + " FROM order_items i JOIN orders o ON o.id = i.order_id";

    /** getYourOrderList.php: the customer's orders with the seller, by status and text, newest first. */
    static Map<String, Object> getYourOrderList(Map<String, String> f) throws SQLException {
        String status = param(f, "order_status");
        String search = param(f, "search_text");
        List<Map<String, Object>> orders = rows(ORDER_HEADER
                + " WHERE o.customer_id = ? AND o.seller_id = ? AND (? = '' OR o.status = ?)"
                + " AND (? = '' OR CAST(o.id AS VARCHAR) = ? OR EXISTS (SELECT 1 FROM order_items i"
                + " WHERE i.order_id = o.id AND LOWER(i.title) LIKE ?))"
                + " ORDER BY o.created_at DESC, o.id DESC",
                id(param(f, "customer_id")), id(param(f, "seller_id")), status, status, search, search, like(search));
        orders.forEach(o -> o.remove("invoice_id"));
        return paged(f, "reserves", orders);
    }

    /** getYourOrderDetailList.php: one order's items, by title, and its invoice id or "". */
    static Map<String, Object> getYourOrderDetailList(Map<String, String> f) throws SQLException {
        int order = id(param(f, "order_id"));
        Map<String, Object> header = row(ORDER_HEADER + " WHERE o.id = ?", order);
        if (header == null) return reply("success", 0);
        Map<String, Object> reply = paged(f, "reserves", urls(rows(ORDER_ITEMS + " WHERE i.order_id = ? AND LOWER(i.title) LIKE ?"
                + " ORDER BY i.id", order, like(param(f, "search_text"))), "m_product_image"));
        reply.put("invoice_id", header.get("invoice_id"));
        return reply;
    }

    /** getPdfOrderDetailList.php: all of one of the customer's orders' items. */
    static Map<String, Object> getPdfOrderDetailList(Map<String, String> f) throws SQLException {
        int order = id(param(f, "order_id"));
        Map<String, Object> header = row(ORDER_HEADER + " WHERE o.id = ? AND o.customer_id = ?", order, id(param(f, "my_store_id")));
        if (header == null) return reply("success", 0);
        return reply("success", 1, "invoice_id", header.get("invoice_id"),
                "reserves", urls(rows(ORDER_ITEMS + " WHERE i.order_id = ? ORDER BY i.id", order), "m_product_image"));
    }

    /** orderAgain.php: the order's items still on offer, with today's title and image (no order is made). */
    static Map<String, Object> orderAgain(Map<String, String> f) throws SQLException {
        int order = id(param(f, "order_id"));
        if (value("SELECT id FROM orders WHERE id = ?", order) == null) return reply("success", 0);
        return reply("success", 1, "reserves", urls(rows("SELECT c.id AS m_product_id, p.title AS m_product_title,"
                + " (SELECT pi.file FROM product_images pi WHERE pi.product_id = p.id ORDER BY pi.sort_no, pi.id LIMIT 1) AS m_product_image,"
                + " i.quantity AS m_product_count, i.note AS m_explain, o.seller_id AS m_reseller_id, s.store_name AS m_reseller_reply"
                + " FROM order_items i JOIN orders o ON o.id = i.order_id JOIN product_copies c ON c.id = i.copy_id"
                + " JOIN products p ON p.id = c.product_id JOIN stores s ON s.id = o.seller_id"
                + " WHERE i.order_id = ? AND c.active = 1 ORDER BY i.id", order), "m_product_image"));
    }

    /** getYourOrder.php: one of the customer's orders. */
    static Map<String, Object> getYourOrder(Map<String, String> f) throws SQLException {
        Map<String, Object> header = row(ORDER_HEADER + " WHERE o.id = ? AND o.customer_id = ?",
                id(param(f, "order_id")), id(param(f, "store_id")));
        if (header == null) return reply("success", 0);
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(header);
        return reply;
    }

    private static final String INVOICE_HEADER = "SELECT v.id AS m_row_id,"
            + " FORMATDATETIME(v.invoice_date, 'yyyy/MM/dd') AS m_invoice_date,"
            + " (SELECT COUNT(*) FROM invoice_items t WHERE t.invoice_id = v.id) AS m_invoice_count, v.order_id AS m_order_id"
            + " FROM invoices v";

    private static final String INVOICE_LINES = "SELECT t.id AS m_row_id, t.copy_id AS m_product_id,"
            + " t.title AS m_product_title, t.image AS m_product_image, t.price AS m_product_price, t.qty AS m_product_qty,"
            + " t.price * t.qty AS m_product_total_amount, t.note AS m_invoice_explain FROM invoice_items t";

    /** getYourInvoiceList.php: the customer's invoices from the seller, by invoice or order id, newest first. */
    static Map<String, Object> getYourInvoiceList(Map<String, String> f) throws SQLException {
        String search = param(f, "search_text");
        return paged(f, "reserves", rows(INVOICE_HEADER + " WHERE v.customer_id = ? AND v.seller_id = ?"
                + " AND (? = '' OR CAST(v.id AS VARCHAR) = ? OR CAST(v.order_id AS VARCHAR) = ?)"
                + " ORDER BY v.invoice_date DESC, v.id DESC",
                id(param(f, "customer_id")), id(param(f, "seller_id")), search, search, search));
    }

    /** getYourInvoiceDetailList.php: one invoice's lines, by title, with the whole invoice's totals. */
    static Map<String, Object> getYourInvoiceDetailList(Map<String, String> f) throws SQLException {
        int invoice = id(param(f, "invoice_id"));
        Map<String, Object> totals = totals(invoice);
        if (totals == null) return reply("success", 0);
        Map<String, Object> reply = paged(f, "reserves", urls(rows(INVOICE_LINES + " WHERE t.invoice_id = ? AND LOWER(t.title) LIKE ?"
                + " ORDER BY t.id", invoice, like(param(f, "search_text"))), "m_product_image"));
        reply.putAll(totals);
        return reply;
    }

    /** getYourInvoice.php: one of the customer's invoices. */
    static Map<String, Object> getYourInvoice(Map<String, String> f) throws SQLException {
        Map<String, Object> header = row(INVOICE_HEADER + " WHERE v.id = ? AND v.customer_id = ?",
                id(param(f, "invoice_id")), id(param(f, "store_id")));
        if (header == null) return reply("success", 0);
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(header);
        return reply;
    }

    /** getPdfInvoiceDetailList.php: all of one invoice's lines and its totals. */
    static Map<String, Object> getPdfInvoiceDetailList(Map<String, String> f) throws SQLException {
        int invoice = id(param(f, "invoice_id"));
        Map<String, Object> totals = totals(invoice);
        if (totals == null) return reply("success", 0);
        Map<String, Object> reply = reply("success", 1);
        reply.putAll(totals);
        reply.put("reserves", urls(rows(INVOICE_LINES + " WHERE t.invoice_id = ? ORDER BY t.id", invoice), "m_product_image"));
        return reply;
    }

    /** sub_total (sum of price x qty), discount and total_amount of an invoice, or null if there is none. */
    private static Map<String, Object> totals(int invoice) throws SQLException {
        Map<String, Object> v = row("SELECT v.discount, (SELECT COALESCE(SUM(t.price * t.qty), 0) FROM invoice_items t"
                + " WHERE t.invoice_id = v.id) AS sub_total FROM invoices v WHERE v.id = ?", invoice);
        if (v == null) return null;
        long subTotal = Long.parseLong((String) v.get("sub_total"));
        long discount = Long.parseLong((String) v.get("discount"));
        return reply("sub_total", String.valueOf(subTotal), "discount", String.valueOf(discount),
                "total_amount", String.valueOf(subTotal - discount));
    }

    // ---- Notifications (the app's NotificationSender) -------------------------------------------

    /** sendNotification.php: keeps every post, its form fields as a JSON object. */
    static Map<String, Object> sendNotification(Map<String, String> f) throws SQLException {
        update("INSERT INTO notifications (fields) VALUES (?)", Json.write(new TreeMap<>(f)));
        return reply("success", 1);
    }

    // ---- Helpers ---------------------------------------------------------------------------------

    /** A reply object from key, value pairs, in that order. */
    private static Map<String, Object> reply(Object... keysAndValues) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return reply;
    }

    /**
     * One page of a list: pagenumber is 1-based, itemcount its size; "page" is the total page count.
     */
    private static Map<String, Object> paged(Map<String, String> f, String key, List<Map<String, Object>> all) {
        int size = Math.max(1, num(param(f, "itemcount"), 20));
        int number = Math.max(1, num(param(f, "pagenumber"), 1));
        int from = Math.min(all.size(), (number - 1) * size);
        int to = Math.min(all.size(), from + size);
        return reply("success", 1, "page", (all.size() + size - 1) / size, key, new ArrayList<>(all.subList(from, to)));
    }

    /** Puts the product's image URLs under the given keys in order, "" where it has fewer. */
    private static void pictures(Map<String, Object> target, Object productId, String... keys) throws SQLException {
        List<Map<String, Object>> files = rows("SELECT file FROM product_images WHERE product_id = ? ORDER BY sort_no, id",
                id(String.valueOf(productId)));
        for (int i = 0; i < keys.length; i++) {
            target.put(keys[i], i < files.size() ? Backend.mediaUrl((String) files.get(i).get("file")) : "");
        }
    }

    /** Turns the media file names under these keys into URLs. */
    private static List<Map<String, Object>> urls(List<Map<String, Object>> rows, String... keys) {
        for (Map<String, Object> row : rows) {
            for (String key : keys) row.put(key, Backend.mediaUrl((String) row.get(key)));
        }
        return rows;
    }

    /** A form field, trimmed; "" when absent. */
    private static String param(Map<String, String> f, String key) {
        String value = f.get(key);
        return value == null ? "" : value.trim();
    }

    /** A numeric id; -1 (no row has it) when the text is not a number. */
    private static int id(String text) {
        return num(text, -1);
    }

    private static int num(Object text, int fallback) {
        try {
            return Integer.parseInt(asciiDigits(String.valueOf(text).trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String asciiDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');       // Persian digits
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');  // Arabic-Indic digits
            out.append(c);
        }
        return out.toString();
    }

    /** A Jalali date as 'yyyy/MM/dd' (zero-padded, ASCII digits), or "" when it is not a date. */
    private static String jalali(String text) {
        String[] parts = asciiDigits(text).split("[/-]");
        if (parts.length != 3) return "";
        int y = num(parts[0], -1), m = num(parts[1], -1), d = num(parts[2], -1);
        if (y < 0 || m < 1 || m > 12 || d < 1 || d > 31) return "";
        return String.format(Locale.ROOT, "%04d/%02d/%02d", y, m, d);
    }

    /** A LIKE pattern matching the text anywhere, case-blind, its wildcards taken literally. */
    private static String like(String text) {
        return "%" + text.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    private static PreparedStatement prepare(String sql, Object[] params, boolean keys) throws SQLException {
        PreparedStatement st = keys ? Backend.db().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : Backend.db().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
        return st;
    }

    /** The rows of a query; keys are the lower-cased column labels, values strings ("" for NULL). */
    private static List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params, false); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value == null ? "" : value);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static Map<String, Object> row(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row, or null when there is no row. */
    private static String value(String sql, Object... params) throws SQLException {
        Map<String, Object> row = row(sql, params);
        return row == null ? null : (String) row.values().iterator().next();
    }

    private static int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params, false)) {
            return st.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the id it generated. */
    private static int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params, true)) {
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }
}
