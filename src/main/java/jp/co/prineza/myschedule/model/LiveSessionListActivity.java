package jp.co.prineza.myschedule.model;

/**
 * Live session list screen (app-livesession link).
 */
public class LiveSessionListActivity extends PlainScreenActivity {
}
