-- Event database schema (<eventCode>.db), executed statement by statement by
-- MySQLiteOpenHelper.onCreate. Statements end with ";" at the end of a line; lines starting
-- with "--" are comments.
--
-- Notes for data set authors (update.zip, update/db/<table>.txt):
-- * Each line of <table>.txt is one record, fields separated by TAB, no header, and the fields
--   are taken POSITIONALLY in the column order declared below. Missing trailing fields become ''
--   for TEXT columns and 0 for the others.
-- * Ids, flags and order columns are INTEGER so that '5' from the loader is stored as 5.
-- * Tables marked "app data" hold what the user did on the device (bookmarks, read status, ...);
--   a data set does not ship them.

-- Settings. Row 3 holds the update settings (data_url, data_version, font_size, chart_url).
-- Every other row is one setting, its key in pk_sys_settei and its value in setting_value:
--   5   base URL of the image server (session images)
--   35  pop-up ad interval in seconds (0 = no pop-up ad)
--   36  display order of the last pop-up ad shown (ads without a term)
--   52  1 = audio/live check bypassed
--   54  1 = paid-seminar check bypassed
--   57  base URL of the initial web-id login page ('' = no startup web-id dialog)
--   60  1 = top-auth check bypassed
--   68  1 = startup web-id authentication done or skipped
--   71  banner autoplay interval in seconds
--   72  display order of the last pop-up ad shown (ads with a term)
--   101 web id of the logged-in user
--   102 post URL (API base, ends with "/")
--   103 post-event URL (site base)
--   104 URL of the what's-new file (initially data_url + "whatsnew.json")
--   105 date and time the last pop-up ad was shown ("yyyy/MM/dd HH:mm:ss")
--   106 1 = ePoster password passed
--   107 1 = IC text download password passed
--   108 base URL of the abstract face pictures
--   109 maximum number of bookmarked abstracts (my-abstract mode)
CREATE TABLE sys_settei (
    pk_sys_settei INTEGER PRIMARY KEY,
    setting_value TEXT,
    data_url TEXT,
    data_version INTEGER,
    font_size INTEGER,
    chart_url TEXT
);

-- Society settings, single row pk 1. flags is a list of flag words (matched with LIKE).
CREATE TABLE sys_gakkai_settei (
    pk_sys_gakkai_settei INTEGER PRIMARY KEY,
    gakkai_name TEXT,
    bar_colors TEXT,
    myabstract INTEGER,
    review INTEGER,
    web_version INTEGER,
    exhibition INTEGER,
    eposter_list_format INTEGER,
    eposter_direction INTEGER,
    meeting TEXT,
    attribute_input INTEGER,
    keywords TEXT,
    field TEXT,
    related_information TEXT,
    nittei_icon1 TEXT,
    nittei_icon2 TEXT,
    nittei_icon3 TEXT,
    nittei_icon4 TEXT,
    nittei_icon5 TEXT,
    nittei_icon6 TEXT,
    nittei_icon7 TEXT,
    nittei_icon8 TEXT,
    nittei_icon9 TEXT,
    nittei_icon10 TEXT,
    kaijo_list TEXT,
    onsei_haisin TEXT,
    doji_tuyaku TEXT,
    special_exhibitor TEXT,
    type TEXT,
    overview TEXT,
    venue TEXT,
    information_board TEXT,
    digital_poster TEXT,
    close_dialog_message TEXT,
    chukan_db_code TEXT,
    hanrei TEXT,
    thumb_portrait_list TEXT,
    chair TEXT,
    speaker TEXT,
    co_author TEXT,
    flags TEXT
);

-- Greetings; flags as in sys_gakkai_settei (read for JSRM2020 events).
CREATE TABLE mst_aisatu (
    pk_mst_aisatu INTEGER PRIMARY KEY,
    title TEXT,
    aisatu TEXT,
    flags TEXT
);

-- Venues. A venue has a map only if map_file is not blank.
CREATE TABLE mst_kaijo (
    pk_mst_kaijo INTEGER PRIMARY KEY,
    kaijo_name TEXT,
    map_file TEXT
);

-- Days. kaisaibi is the date as shown, kaisaibi_naibu the internal date. pk 99 = special day.
CREATE TABLE mst_nittei (
    pk_mst_nittei INTEGER PRIMARY KEY,
    kaisaibi TEXT,
    kaisaibi_naibu TEXT
);

-- Session forms.
CREATE TABLE mst_keisiki (
    pk_mst_keisiki INTEGER PRIMARY KEY,
    keisiki_name TEXT
);

-- Societies. password is the society password ('' = none); input_password is the app's record
-- of the password the user entered (app data: the data set leaves it ''). A society is open
-- when password is '' or input_password = password.
CREATE TABLE mst_gakkai (
    pk_mst_gakkai INTEGER PRIMARY KEY,
    gakkai_name TEXT,
    password TEXT,
    input_password TEXT
);

-- Fields. Sorted by display_order when any is set, else by pk.
CREATE TABLE mst_bunya (
    pk_mst_bunya INTEGER PRIMARY KEY,
    bunya_name TEXT,
    display_order INTEGER
);

-- Session attributes. Sorted by display_order when any is set, else by pk.
CREATE TABLE mst_session_attribute_name (
    pk_mst_session_attribute_name INTEGER PRIMARY KEY,
    attribute_name TEXT,
    display_order INTEGER
);

-- Posts (roles such as chair, speaker), in their display order.
CREATE TABLE mst_post (
    pk_mst_post INTEGER PRIMARY KEY,
    post_name TEXT,
    display_order INTEGER
);

-- Sessions that repeat another session (hidden from vw_session). Filled by the data set or by
-- MstDuplicateSession.updateDuplicateSession.
CREATE TABLE mst_duplicate_session (
    fk_trn_session INTEGER PRIMARY KEY,
    original_fk_trn_session INTEGER
);

-- Sessions. start_time / end_time are "HH:mm". question: 1 Q&A, 2 tweet (tweet_name = name of
-- the tweet page). related_session: comma list of session_no.
CREATE TABLE trn_session (
    pk_trn_session INTEGER PRIMARY KEY,
    session_no TEXT,
    session_name TEXT,
    fk_mst_nittei INTEGER,
    start_time TEXT,
    end_time TEXT,
    fk_mst_kaijo INTEGER,
    fk_mst_keisiki INTEGER,
    fk_mst_gakkai INTEGER,
    kyosaisha_name TEXT,
    description TEXT,
    imgfile_name TEXT,
    japanese INTEGER,
    english INTEGER,
    doji_tuyaku INTEGER,
    question INTEGER,
    tweet_name TEXT,
    icon4 INTEGER,
    icon5 INTEGER,
    icon6 INTEGER,
    icon7 INTEGER,
    icon8 INTEGER,
    icon9 INTEGER,
    icon10 INTEGER,
    pdffile_name TEXT,
    download INTEGER,
    enquete INTEGER,
    related_session TEXT,
    onsei_haisin INTEGER,
    related_websites TEXT,
    related_websites_type INTEGER,
    item_cd TEXT,
    reference_url TEXT,
    reference_url_type INTEGER,
    live_ondemand_thumb TEXT,
    live_ondemand_url TEXT,
    paid_seminar_thumb TEXT,
    textdownload_name TEXT,
    highlight_image TEXT,
    thumb_title_flag INTEGER,
    thumb_playbutton_flag INTEGER,
    thumb_status_flag INTEGER,
    thumb_date_flag INTEGER
);

-- Session attributes of each session.
CREATE TABLE trn_session_attribute (
    fk_trn_session INTEGER,
    fk_mst_session_attribute_name INTEGER,
    PRIMARY KEY (fk_trn_session, fk_mst_session_attribute_name)
);

-- Abstracts. kyodo_clear 1 = show all authors (else the first only). e_poster 1 = ePoster.
-- related_presentation: comma list of abstract ids. item_cd: paid-seminar item code(s).
CREATE TABLE trn_endai (
    pk_trn_endai INTEGER PRIMARY KEY,
    fk_trn_session INTEGER,
    fk_mst_bunya INTEGER,
    endai_number TEXT,
    endai_name TEXT,
    shoroku TEXT,
    imgfile_name1 TEXT,
    imgfile_name2 TEXT,
    kyodo_clear INTEGER,
    e_poster INTEGER,
    e_poster_url TEXT,
    e_poster_thumb TEXT,
    pdffile_name TEXT,
    related_presentation TEXT,
    keywords TEXT,
    profile TEXT,
    related_websites TEXT,
    item_cd TEXT,
    reference_url TEXT,
    reference_url_type INTEGER,
    paid_seminar_thumb TEXT
);

-- Chairs of a session. shozoku_list: comma list of shozoku_no in trn_sikai_shozoku.
CREATE TABLE trn_sikai (
    pk_trn_sikai INTEGER PRIMARY KEY,
    fk_trn_session INTEGER,
    display_order INTEGER,
    post TEXT,
    sikai_name TEXT,
    shozoku_list TEXT,
    hosoku TEXT
);

-- Affiliations of the chairs of a session.
CREATE TABLE trn_sikai_shozoku (
    fk_trn_session INTEGER,
    shozoku_no INTEGER,
    shozoku_name TEXT,
    PRIMARY KEY (fk_trn_session, shozoku_no)
);

-- Authors of an abstract (display_order 1 = presenter). shozoku_list: comma list of shozoku_no
-- in trn_chosha_shozoku.
CREATE TABLE trn_chosha (
    pk_trn_chosha INTEGER PRIMARY KEY,
    fk_trn_endai INTEGER,
    display_order INTEGER,
    post TEXT,
    chosha_name TEXT,
    shozoku_list TEXT,
    hosoku TEXT
);

-- Affiliations of the authors of an abstract.
CREATE TABLE trn_chosha_shozoku (
    fk_trn_endai INTEGER,
    shozoku_no INTEGER,
    shozoku_name TEXT,
    PRIMARY KEY (fk_trn_endai, shozoku_no)
);

-- Pop-up ads. start_date / end_date "yyyy/MM/dd HH:mm:ss"; both '' = ad without a term.
CREATE TABLE trn_koukoku (
    pk_trn_koukoku INTEGER PRIMARY KEY,
    image_file TEXT,
    url TEXT,
    display_order INTEGER,
    start_date TEXT,
    end_date TEXT
);

-- Footer banners. image_file for styles 1 and 2, image_file_p for style 3.
CREATE TABLE trn_banner (
    pk_trn_banner INTEGER PRIMARY KEY,
    image_file TEXT,
    image_file_p TEXT,
    url TEXT,
    display_order INTEGER
);

-- Facilities (floors).
CREATE TABLE sys_sisetu (
    pk_sys_sisetu INTEGER PRIMARY KEY,
    sisetu_name TEXT,
    map_file TEXT
);

-- App data: bookmarked abstracts (deleted 1 = removed).
CREATE TABLE trn_bookmark (
    fk_trn_endai INTEGER PRIMARY KEY,
    deleted INTEGER,
    update_date TEXT
);

-- App data: bookmarked sessions (deleted 1 = removed).
CREATE TABLE trn_bookmark_session (
    fk_trn_session INTEGER PRIMARY KEY,
    deleted INTEGER,
    update_date TEXT
);

-- App data: other bookmarks. kind 3 field (mst_bunya), 4 form (mst_keisiki),
-- 5 session attribute (mst_session_attribute_name); fk_id = pk in that table.
CREATE TABLE trn_bookmark_other (
    kind INTEGER,
    fk_id INTEGER,
    update_date TEXT,
    PRIMARY KEY (kind, fk_id)
);

-- App data: bookmarked persons (chairs and authors) by name.
CREATE TABLE trn_bookmark_person (
    person_name TEXT PRIMARY KEY,
    update_date TEXT
);

-- App data: bookmarked affiliations by name.
CREATE TABLE trn_bookmark_shozoku (
    shozoku_name TEXT PRIMARY KEY,
    update_date TEXT
);

-- App data: calendar events created for bookmarked sessions.
CREATE TABLE trn_bookmark_calendar (
    fk_trn_session INTEGER PRIMARY KEY,
    event_id INTEGER
);

-- App data: tags. kind 1 session (fk_id = pk_trn_session), 2 abstract (fk_id = pk_trn_endai),
-- 3 person (person_name).
CREATE TABLE trn_tag (
    pk_trn_tag INTEGER PRIMARY KEY AUTOINCREMENT,
    kind INTEGER,
    fk_id INTEGER,
    person_name TEXT,
    tag_name TEXT
);

-- App data: session alerts.
CREATE TABLE trn_alert (
    fk_trn_session INTEGER PRIMARY KEY,
    alert_minutes INTEGER,
    alert_time TEXT
);

-- App data: read status of abstracts (0 unread, 1 read, 2 read later, 3 not to read).
CREATE TABLE trn_endai_read (
    fk_trn_endai INTEGER PRIMARY KEY,
    status INTEGER,
    update_date TEXT
);

-- Sessions as listed: every session except those recorded as repeats of another.
CREATE VIEW vw_session AS
    SELECT pk_trn_session, session_no, session_name, fk_mst_nittei, start_time, end_time,
           fk_mst_kaijo, fk_mst_keisiki, fk_mst_gakkai, kyosaisha_name
    FROM trn_session
    WHERE pk_trn_session NOT IN (SELECT fk_trn_session FROM mst_duplicate_session);
