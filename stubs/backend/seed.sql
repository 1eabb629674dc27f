-- Stand-in for the app's web backend (its PHP scripts on twelve *.example hosts cannot be had here):
-- the data it starts with, loaded after schema.sql. Image and video values are file names in
-- stubs/backend/media/. Ids a test may need:
--   stores 1 = S1, the seller shop that owns the app (apps.name 'belvira_leather'), 2 = S2, another
--   seller, 3 = C1, the demo customer (phone 0012020, code 435261, country US), 4 = C2, a customer
--   from Iran (phone 00989123334444).
--   products 1..24 = copies 101..124, S1, active (copy = 100 + product); 101 and 102 have a video;
--   101 has 8 images and 25 price rows. Product 25 = copy 125, S1, inactive. Product 26 = copy 126, S2.
--   orders 1 (C1, S1, '0'), 2 (C1, S1, '1', invoice 1), 3 (C1, S1, '1', invoice 2), 4 (C2, S1, '0'),
--   5 (C1, S2, '0'). catalogs 1 (22 images), 2 (3). galleries 1 (4 images), 2 (3). messages 1 (link),
--   2 (no link), 3 (starts in 2099, not shown). ads 1, 2 shown; 3 hidden; 4 expired.

INSERT INTO countries (id, iso, iso3, numcode, phonecode, name_en, name_fa, nicename_en, nicename_fa) VALUES
  (1, 'IR', 'IRN', '364', '98', 'IRAN, ISLAMIC REPUBLIC OF', 'جمهوری اسلامی ایران', 'Iran', 'ایران'),
  (2, 'US', 'USA', '840', '1', 'UNITED STATES', 'ایالات متحده آمریکا', 'United States', 'آمریکا'),
  (3, 'DE', 'DEU', '276', '49', 'GERMANY', 'آلمان', 'Germany', 'آلمان'),
  (4, 'TR', 'TUR', '792', '90', 'TURKEY', 'ترکیه', 'Turkey', 'ترکیه');

INSERT INTO stores (id, phone, person_name, store_name, shenase, country_id, city, city_id, is_guest, is_seller,
                    job_id, main_job_id, app_version, registered_at,
                    tel, tel_city_code, tel2, tel2_city_code, fax, fax_city_code, mobile, whatsapp,
                    email, website, address, instagram, about, video) VALUES
  (1, '00989121110000', 'مریم احمدی', 'چرم بلویرا', '100001', 1, 'تهران', '1', 0, 1,
   '18', '4', '10', TIMESTAMP '2023-06-01 09:00:00',
   '88776655', '21', '88776656', '21', '88776657', '21', '00989121110000', '00989121110000',
   'shop@belvira.example', 'https://belvira.example', 'تهران، خیابان ولیعصر، پلاک ۱۰', 'belvira.leather',
   'کارگاه چرم بلویرا از سال ۱۳۹۰ کیف و کمربند چرم طبیعی دوخت دستی می‌سازد.', 'shop1.mp4'),
  (2, '00989122220000', 'رضا کریمی', 'کارگاه چرم کریمی', '100002', 1, 'اصفهان', '2', 0, 1,
   '18', '4', '10', TIMESTAMP '2023-07-01 09:00:00',
   '32221100', '31', '', '', '', '', '00989122220000', '', '', '', 'اصفهان، بازار بزرگ', '', '', ''),
  (3, '0012020', 'Demo Customer', '', '100003', 2, '', '', 1, 0,
   '', '', '10', TIMESTAMP '2024-01-10 12:00:00',
   '', '', '', '', '', '', '', '', '', '', '', '', '', ''),
  (4, '00989123334444', 'علی رضایی', '', '100004', 1, 'تهران', '1', 1, 0,
   '', '', '10', TIMESTAMP '2024-02-10 12:00:00',
   '', '', '', '', '', '', '', '', '', '', '', '', '', '');

INSERT INTO store_images (id, store_id, file, sort_no) VALUES
  (1, 1, 's1-1.png', 1),
  (2, 1, 's1-2.png', 2);

-- version_code > the version the app sends ("10") makes checkUpdate.php offer an update.
INSERT INTO apps (id, name, shop_id, version_code, version_name) VALUES
  (1, 'belvira_leather', 1, 10, '1.10');

INSERT INTO shop_customers (shop_id, customer_id, created_at) VALUES
  (1, 3, TIMESTAMP '2024-01-10 12:00:00'),
  (1, 4, TIMESTAMP '2024-02-10 12:00:00');

INSERT INTO demo_phones (phone, code) VALUES ('0012020', '435261');

INSERT INTO messages (id, title, short_content, big_content, link, start_date, end_date, active) VALUES
  (1, 'حراج بهاره', 'تا ۲۰٪ تخفیف روی کیف‌ها', 'تا پایان فروردین همه کیف‌های دستی و اداری با ۲۰٪ تخفیف عرضه می‌شوند.',
   'https://belvira.example/sale', DATE '2024-03-01', NULL, 1),
  (2, 'ساعات کاری', 'شنبه تا پنجشنبه ۹ تا ۱۸', 'پاسخ به سفارش‌ها از شنبه تا پنجشنبه، ساعت ۹ تا ۱۸ انجام می‌شود.',
   '', DATE '2024-02-01', NULL, 1),
  (3, 'پیام آینده', 'هنوز نمایش داده نمی‌شود', 'این پیام از سال ۲۰۹۹ نمایش داده می‌شود.',
   '', DATE '2099-01-01', NULL, 1);

INSERT INTO menu_headers (id, shop_id, title, sort_no) VALUES
  (1, 1, 'کیف', 1),
  (2, 1, 'کمربند و کیف پول', 2),
  (3, 2, 'دست‌دوز', 1);

INSERT INTO menu_mains (id, header_id, title, sort_no) VALUES
  (1, 1, 'کیف زنانه', 1),
  (2, 1, 'کیف مردانه', 2),
  (3, 2, 'کمربند', 1),
  (4, 2, 'کیف پول', 2),
  (5, 3, 'کیف', 1);

INSERT INTO menu_subs (id, main_id, title, sort_no) VALUES
  (1, 1, 'کیف دستی', 1),
  (2, 1, 'کوله پشتی', 2),
  (3, 2, 'کیف اداری', 1),
  (4, 2, 'کیف کمری', 2),
  (5, 3, 'کمربند کلاسیک', 1),
  (6, 3, 'کمربند اسپرت', 2),
  (7, 4, 'کیف پول جیبی', 1),
  (8, 4, 'جاکارتی', 2),
  (9, 5, 'کیف دست‌دوز', 1);

-- Three products in each of S1's eight subs (sub = (id + 2) / 3), then one inactive and one of S2.
INSERT INTO products (id, title, full_text, sub_job_id, main_job_id, video) VALUES
  (1, 'کیف دستی مدل 01', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-01', '11', '1', 'v1.mp4'),
  (2, 'کیف دستی مدل 02', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-02', '11', '1', 'v2.mp4'),
  (3, 'کیف دستی مدل 03', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-03', '11', '1', ''),
  (4, 'کوله پشتی مدل 04', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-04', '12', '1', ''),
  (5, 'کوله پشتی مدل 05', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-05', '12', '1', ''),
  (6, 'کوله پشتی مدل 06', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-06', '12', '1', ''),
  (7, 'کیف اداری مدل 07', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-07', '13', '2', ''),
  (8, 'کیف اداری مدل 08', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-08', '13', '2', ''),
  (9, 'کیف اداری مدل 09', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-09', '13', '2', ''),
  (10, 'کیف کمری مدل 10', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-10', '14', '2', ''),
  (11, 'کیف کمری مدل 11', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-11', '14', '2', ''),
  (12, 'کیف کمری مدل 12', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-12', '14', '2', ''),
  (13, 'کمربند کلاسیک مدل 13', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-13', '15', '3', ''),
  (14, 'کمربند کلاسیک مدل 14', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-14', '15', '3', ''),
  (15, 'کمربند کلاسیک مدل 15', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-15', '15', '3', ''),
  (16, 'کمربند اسپرت مدل 16', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-16', '16', '3', ''),
  (17, 'کمربند اسپرت مدل 17', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-17', '16', '3', ''),
  (18, 'کمربند اسپرت مدل 18', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-18', '16', '3', ''),
  (19, 'کیف پول جیبی مدل 19', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-19', '17', '4', ''),
  (20, 'کیف پول جیبی مدل 20', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-20', '17', '4', ''),
  (21, 'کیف پول جیبی مدل 21', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-21', '17', '4', ''),
  (22, 'جاکارتی مدل 22', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-22', '18', '4', ''),
  (23, 'جاکارتی مدل 23', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-23', '18', '4', ''),
  (24, 'جاکارتی مدل 24', 'چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-24', '18', '4', ''),
  (25, 'کیف دستی مدل 25', 'ناموجود. کد BL-25', '11', '1', ''),
  (26, 'کیف دست‌دوز مدل 26', 'چرم بز، دوخت دستی. کد KR-26', '11', '1', '');

INSERT INTO product_copies (id, product_id, shop_id, sub_id, active, created_at) VALUES
  (101, 1, 1, 1, 1, TIMESTAMP '2024-01-01 10:00:00'),
  (102, 2, 1, 1, 1, TIMESTAMP '2024-01-02 10:00:00'),
  (103, 3, 1, 1, 1, TIMESTAMP '2024-01-03 10:00:00'),
  (104, 4, 1, 2, 1, TIMESTAMP '2024-01-04 10:00:00'),
  (105, 5, 1, 2, 1, TIMESTAMP '2024-01-05 10:00:00'),
  (106, 6, 1, 2, 1, TIMESTAMP '2024-01-06 10:00:00'),
  (107, 7, 1, 3, 1, TIMESTAMP '2024-01-07 10:00:00'),
  (108, 8, 1, 3, 1, TIMESTAMP '2024-01-08 10:00:00'),
  (109, 9, 1, 3, 1, TIMESTAMP '2024-01-09 10:00:00'),
  (110, 10, 1, 4, 1, TIMESTAMP '2024-01-10 10:00:00'),
  (111, 11, 1, 4, 1, TIMESTAMP '2024-01-11 10:00:00'),
  (112, 12, 1, 4, 1, TIMESTAMP '2024-01-12 10:00:00'),
  (113, 13, 1, 5, 1, TIMESTAMP '2024-01-13 10:00:00'),
  (114, 14, 1, 5, 1, TIMESTAMP '2024-01-14 10:00:00'),
  (115, 15, 1, 5, 1, TIMESTAMP '2024-01-15 10:00:00'),
  (116, 16, 1, 6, 1, TIMESTAMP '2024-01-16 10:00:00'),
  (117, 17, 1, 6, 1, TIMESTAMP '2024-01-17 10:00:00'),
  (118, 18, 1, 6, 1, TIMESTAMP '2024-01-18 10:00:00'),
  (119, 19, 1, 7, 1, TIMESTAMP '2024-01-19 10:00:00'),
  (120, 20, 1, 7, 1, TIMESTAMP '2024-01-20 10:00:00'),
  (121, 21, 1, 7, 1, TIMESTAMP '2024-01-21 10:00:00'),
  (122, 22, 1, 8, 1, TIMESTAMP '2024-01-22 10:00:00'),
  (123, 23, 1, 8, 1, TIMESTAMP '2024-01-23 10:00:00'),
  (124, 24, 1, 8, 1, TIMESTAMP '2024-01-24 10:00:00'),
  (125, 25, 1, 1, 0, TIMESTAMP '2024-01-25 10:00:00'),
  (126, 26, 2, 9, 1, TIMESTAMP '2024-01-26 10:00:00');

-- Product 1 has eight images, every other product two: p<NN>-1.png, p<NN>-2.png.
INSERT INTO product_images (product_id, file, sort_no)
  SELECT 1, 'p01-' || X || '.png', X FROM SYSTEM_RANGE(1, 8);
INSERT INTO product_images (product_id, file, sort_no)
  SELECT p.id, 'p' || LPAD(CAST(p.id AS VARCHAR), 2, '0') || '-' || r.X || '.png', r.X
  FROM products p CROSS JOIN SYSTEM_RANGE(1, 2) r WHERE p.id > 1 ORDER BY p.id, r.X;

-- Two price rows for every copy, and 23 more for copy 101 (25 in all: two pages).
INSERT INTO prices (copy_id, detail, price, unit, price_date, sort_no)
  SELECT c.id, 'سایز کوچک', 400000 + c.product_id * 50000, 'عدد', '1403/01/15', 1 FROM product_copies c ORDER BY c.id;
INSERT INTO prices (copy_id, detail, price, unit, price_date, sort_no)
  SELECT c.id, 'سایز بزرگ', 550000 + c.product_id * 50000, 'عدد', '1403/01/15', 2 FROM product_copies c ORDER BY c.id;
INSERT INTO prices (copy_id, detail, price, unit, price_date, sort_no)
  SELECT 101, 'سفارشی ' || X, 600000 + X * 10000, 'عدد', '1403/02/01', 2 + X FROM SYSTEM_RANGE(1, 23);

-- The app sends today's Jalali date as 'yyyy/MM/dd'; ads 1 and 2 are shown for any date in range.
INSERT INTO ads (id, shop_id, title, file, start_date, end_date, is_show, lang, sort_no) VALUES
  (1, 1, 'حراج بهاره', 'ad1.png', '1390/01/01', '1499/12/29', 1, '', 1),
  (2, 1, 'کلکسیون جدید', 'ad2.png', '1390/01/01', '1499/12/29', 1, '', 2),
  (3, 1, 'پنهان', 'ad3.png', '1390/01/01', '1499/12/29', 0, '', 3),
  (4, 1, 'تمام‌شده', 'ad4.png', '1390/01/01', '1395/12/29', 1, '', 4);

INSERT INTO catalogs (id, shop_id, title, sort_no) VALUES
  (1, 1, 'کاتالوگ کیف ۱۴۰۳', 1),
  (2, 1, 'کاتالوگ کمربند', 2);

INSERT INTO catalog_images (id, catalog_id, file, sort_no)
  SELECT X, 1, 'c1-' || LPAD(CAST(X AS VARCHAR), 2, '0') || '.png', X FROM SYSTEM_RANGE(1, 21);
-- catalog 1 ends with the back page of catalog 2 (the same file)
INSERT INTO catalog_images (id, catalog_id, file, sort_no) VALUES (22, 1, 'c2-3.png', 22);
INSERT INTO catalog_images (id, catalog_id, file, sort_no)
  SELECT 22 + X, 2, 'c2-' || X || '.png', X FROM SYSTEM_RANGE(1, 3);

INSERT INTO galleries (id, shop_id, title, sort_no) VALUES
  (1, 1, 'کارگاه', 1),
  (2, 1, 'فروشگاه', 2);

INSERT INTO gallery_images (id, gallery_id, file, sort_no) VALUES
  (1, 1, 'g1-1.png', 1), (2, 1, 'g1-2.png', 2), (3, 1, 'g1-3.png', 3), (4, 1, 'g1-4.png', 4),
  (5, 2, 'g2-1.png', 1), (6, 2, 'g2-2.png', 2), (7, 2, 'g2-3.png', 3);

INSERT INTO orders (id, customer_id, seller_id, order_date, status, created_at) VALUES
  (1, 3, 1, DATE '2024-05-01', '0', TIMESTAMP '2024-05-01 11:00:00'),
  (2, 3, 1, DATE '2024-04-10', '1', TIMESTAMP '2024-04-10 11:00:00'),
  (3, 3, 1, DATE '2024-03-05', '1', TIMESTAMP '2024-03-05 11:00:00'),
  (4, 4, 1, DATE '2024-05-02', '0', TIMESTAMP '2024-05-02 11:00:00'),
  (5, 3, 2, DATE '2024-05-03', '0', TIMESTAMP '2024-05-03 11:00:00');

INSERT INTO order_items (id, order_id, copy_id, title, image, quantity, note, availability) VALUES
  (1, 1, 101, 'کیف دستی مدل 01', 'p01-1.png', 1, 'رنگ قهوه‌ای', '0'),
  (2, 1, 104, 'کوله پشتی مدل 04', 'p04-1.png', 2, '', '0'),
  (3, 1, 125, 'کیف دستی مدل 25', 'p25-1.png', 1, '', '0'),
  (4, 2, 102, 'کیف دستی مدل 02', 'p02-1.png', 1, '', '1'),
  (5, 2, 105, 'کوله پشتی مدل 05', 'p05-1.png', 3, 'سایز بزرگ', '2'),
  (6, 2, 108, 'کیف اداری مدل 08', 'p08-1.png', 2, 'بسته‌بندی هدیه', '1'),
  (7, 2, 110, 'کیف کمری مدل 10', 'p10-1.png', 1, '', '0'),
  (8, 2, 111, 'کیف کمری مدل 11', 'p11-1.png', 1, '', '1'),
  (9, 3, 113, 'کمربند کلاسیک مدل 13', 'p13-1.png', 2, '', '1'),
  (10, 3, 116, 'کمربند اسپرت مدل 16', 'p16-1.png', 1, 'سایز ۹۵', '1'),
  (11, 4, 119, 'کیف پول جیبی مدل 19', 'p19-1.png', 1, '', '0'),
  (12, 4, 122, 'جاکارتی مدل 22', 'p22-1.png', 1, '', '0'),
  (13, 5, 126, 'کیف دست‌دوز مدل 26', 'p26-1.png', 1, '', '0');

-- Invoice 1: 1250000 + 2 x 890000 + 420000 = 3450000, less 150000 = 3300000.
-- Invoice 2: 2 x 650000 + 1450000 = 2750000, less 25000 = 2725000.
INSERT INTO invoices (id, order_id, customer_id, seller_id, invoice_date, discount) VALUES
  (1, 2, 3, 1, DATE '2024-04-12', 150000),
  (2, 3, 3, 1, DATE '2024-03-07', 25000);

INSERT INTO invoice_items (id, invoice_id, copy_id, title, image, price, qty, note) VALUES
  (1, 1, 102, 'کیف دستی مدل 02', 'p02-1.png', 1250000, 1, ''),
  (2, 1, 108, 'کیف اداری مدل 08', 'p08-1.png', 890000, 2, 'بسته‌بندی هدیه'),
  (3, 1, 111, 'کیف کمری مدل 11', 'p11-1.png', 420000, 1, ''),
  (4, 2, 113, 'کمربند کلاسیک مدل 13', 'p13-1.png', 650000, 2, ''),
  (5, 2, 116, 'کمربند اسپرت مدل 16', 'p16-1.png', 1450000, 1, 'سایز ۹۵');

INSERT INTO support_info (id, tel, tel2, mobile, whatsapp, email, website, address, instagram, about, country_phone_code) VALUES
  (1, '00982144556677', '00982144556678', '00989120001122', '00989120001122', 'support@belvira.example',
   'https://belvira.example/support', 'تهران، خیابان آزادی، پلاک ۲۰', 'belvira.support',
   'پشتیبانی برنامه از شنبه تا پنجشنبه پاسخگوی شماست.', '0098');
