package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prineza.myschedule.fragment.SessionInfoFragment;
import jp.co.prineza.myschedule.model.util.PasswordChecker;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * Flat session list of the session types (mst_keisiki) in extra keyIdArray, titled keyTitle
 * (app-sessionlist://type). Subclasses list other sessions by overriding the query parts:
 * getSql builds the list; getSessionListSql is used instead when a filter fragment is set
 * (appendFilterClauseSql after FROM, appendFilterSql after the id condition). Both queries return
 * pk_trn_session, session_name, kaisaibi, start_time, end_time, kaijo_name, kaisaibi_naibu,
 * kyosaisha_name, fk_mst_keisiki, keisiki_name, fk_mst_nittei, then pk_trn_endai on the lists of
 * abstracts (getSelect ENDAI_SELECT; NULL on session rows), with the values of getSqlArgs. A row
 * opens SessionInfoActivity, an abstract row its abstract (PasswordChecker, as the session page).
 */
public class KeisikiTopFlatListActivity extends ContainerBaseActivity {

    public static final String KEY_ID_ARRAY = "keyIdArray";
    public static final String KEY_TITLE = "keyTitle";

    private static final String COLUMNS = "mn.kaisaibi, vs.start_time, vs.end_time, kaijo_name, mn.kaisaibi_naibu, "
            + "vs.kyosaisha_name, vs.fk_mst_keisiki, keisiki_name, fk_mst_nittei";
    static final String SELECT = "SELECT DISTINCT vs.pk_trn_session, vs.session_name, " + COLUMNS
            + ", NULL FROM vw_session AS vs ";
    /** Abstract rows: the abstract's number and title with its session's columns, pk_trn_endai last. */
    static final String ENDAI_SELECT = "SELECT DISTINCT vs.pk_trn_session, ifnull(te.endai_number || ' ', '') || te.endai_name, "
            + COLUMNS + ", te.pk_trn_endai FROM trn_endai AS te INNER JOIN vw_session AS vs ON te.fk_trn_session=vs.pk_trn_session ";
    static final String JOINS = "INNER JOIN mst_kaijo ON fk_mst_kaijo=pk_mst_kaijo "
            + "INNER JOIN mst_nittei AS mn ON fk_mst_nittei=pk_mst_nittei "
            + "INNER JOIN mst_keisiki AS mk ON vs.fk_mst_keisiki=pk_mst_keisiki ";

    /**
     * @param ids   mst_keisiki ids
     * @param title title; when empty, the name of the first type
     * @return null when ids is empty
     */
    public static Intent createIntent(Context context, String[] ids, String title) {
        return buildIntent(context, KeisikiTopFlatListActivity.class, ids, title,
                "SELECT keisiki_name FROM mst_keisiki WHERE pk_mst_keisiki=?");
    }

    /**
     * Intent of a list screen cls; an empty title is replaced by the first row of nameSql
     * (one ? = the first id), or "" when there is none.
     */
    static Intent buildIntent(Context context, Class<?> cls, String[] ids, String title, String nameSql) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        String setTitle = title;
        if (StringUtils.isEmpty(setTitle)) {
            setTitle = "";
            SQLiteDatabase db = new MySQLiteOpenHelper(context).getReadableDatabase();
            try (Cursor c = db.rawQuery(nameSql, new String[]{ids[0]})) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    setTitle = c.getString(0);
                }
            } catch (SQLiteException e) {
                // no name: the title stays empty
            } finally {
                db.close();
            }
        }
        return new Intent(context, cls).putExtra(KEY_ID_ARRAY, ids).putExtra(KEY_TITLE, setTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_list);
        setScreenTitle(getIntent().getStringExtra(KEY_TITLE));

        String[] ids = getIntent().getStringArrayExtra(KEY_ID_ARRAY);
        final List<Map<String, String>> rows = loadRows(ids == null ? new String[0] : ids);

        ListView list = findViewById(R.id.screensList);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (rows.get(position).get("endai") != null) {
                new PasswordChecker(this, rows.get(position).get("endai"), null).showPasswordCheckDialog();
                return;
            }
            Intent intent = SessionInfoActivity.createIntent(this, rows.get(position).get("id"));
            if (intent != null) {
                startActivity(intent);
            }
        });
        if (rows.isEmpty()) {
            list.setVisibility(View.GONE);
            findViewById(R.id.screensEmpty).setVisibility(View.VISIBLE);
        }
    }

    /** Runs the list query; a query error (for example no valid id) gives an empty list. */
    private List<Map<String, String>> loadRows(String[] ids) {
        boolean filtered = !appendFilterClauseSql().isEmpty() || !appendFilterSql().isEmpty();
        String sql = filtered ? getSessionListSql(ids) : getSql(ids);
        List<Map<String, String>> rows = new ArrayList<>();
        SQLiteDatabase db = new MySQLiteOpenHelper(this).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, getSqlArgs())) {
            while (c.moveToNext()) {
                String date = c.getString(2) == null ? "" : c.getString(2);
                // Day 99 (special sessions) shows no date or time.
                String when = c.getInt(10) == 99 ? date : SessionInfoFragment.formatDateTime(date,
                        String.valueOf(c.getString(3)), String.valueOf(c.getString(4)));
                Map<String, String> row = new HashMap<>();
                row.put("id", c.getString(0));
                row.put("name", c.getString(1));
                row.put("detail", c.getString(5) == null ? when : when + "  " + c.getString(5));
                row.put("endai", c.getColumnCount() > 11 ? c.getString(11) : null);
                rows.add(row);
            }
        } catch (SQLiteException e) {
            rows.clear();
        } finally {
            db.close();
        }
        return rows;
    }

    /** Condition choosing the listed sessions; idCsv is a list of integers (or NULL). */
    protected String getIdCondition(String idCsv) {
        return "vs.fk_mst_keisiki IN(" + idCsv + ")";
    }

    /** Values of the ?s of the list query; none here. */
    protected String[] getSqlArgs() {
        return null;
    }

    /** SELECT ... FROM part of the list query: sessions here, ENDAI_SELECT on the lists of abstracts. */
    protected String getSelect() {
        return SELECT;
    }

    protected String getSql(String[] strIdArray) {
        return getSelect() + JOINS + "WHERE " + getIdCondition(toIntCsv(strIdArray)) + getSqlOrderByString();
    }

    protected String getSessionListSql(String[] strIdArray) {
        return getSelect() + appendFilterClauseSql() + JOINS + "WHERE " + getIdCondition(toIntCsv(strIdArray))
                + appendFilterSql() + getSqlOrderByString();
    }

    /**
     * By day, start time, venue. length() first puts unpadded times ("9:00") before "10:00".
     */
    protected String getSqlOrderByString() {
        return " ORDER BY fk_mst_nittei, length(vs.start_time), vs.start_time, vs.fk_mst_kaijo, vs.pk_trn_session";
    }

    /** Join fragment (ending in a space) placed after FROM; this list has none. */
    protected String appendFilterClauseSql() {
        return "";
    }

    /** Condition fragment (" AND ...") placed after the id condition; this list has none. */
    protected String appendFilterSql() {
        return "";
    }

    /**
     * The ids as a comma list of integers. The ids come from links and are put into the SQL text
     * (subclasses build the same string), so only values that parse as integers are kept; none
     * gives NULL, which matches nothing.
     */
    private static String toIntCsv(String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            try {
                int v = Integer.parseInt(id.trim());
                sb.append(sb.length() == 0 ? "" : ",").append(v);
            } catch (NumberFormatException | NullPointerException e) {
                // skipped
            }
        }
        return sb.length() == 0 ? "NULL" : sb.toString();
    }
}
