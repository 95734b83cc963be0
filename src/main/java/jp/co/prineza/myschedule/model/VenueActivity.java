package jp.co.prineza.myschedule.model;

/**
 * Venue screen (app-venues link).
 */
public class VenueActivity extends PlainScreenActivity {
}
