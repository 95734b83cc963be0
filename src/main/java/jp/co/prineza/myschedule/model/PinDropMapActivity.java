package jp.co.prineza.myschedule.model;

/**
 * Venue map screen; opened with extras no (venue id) and pkMstNittei (day of a special session).
 */
public class PinDropMapActivity extends PlainScreenActivity {
}
