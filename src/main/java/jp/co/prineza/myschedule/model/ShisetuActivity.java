package jp.co.prineza.myschedule.model;

/**
 * Area guide screen (app-areaguide link).
 */
public class ShisetuActivity extends PlainScreenActivity {
}
