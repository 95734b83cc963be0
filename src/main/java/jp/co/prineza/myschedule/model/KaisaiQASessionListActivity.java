package jp.co.prineza.myschedule.model;

/**
 * Q&A session list screen (app-qatweet link).
 */
public class KaisaiQASessionListActivity extends PlainScreenActivity {
}
