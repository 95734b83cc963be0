package jp.co.prineza.myschedule.model;

/**
 * Sessions-now-on screen (app-now link).
 */
public class KaisaiSessionList2Activity extends PlainScreenActivity {
}
