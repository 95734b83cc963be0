package jp.co.prineza.myschedule.model;

/**
 * Floor (facility) list screen (app-floor link).
 */
public class KaijoList2Activity extends PlainScreenActivity {
}
