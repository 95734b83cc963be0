package jp.co.prineza.myschedule.model;

/**
 * Sponsor list screen (app-sponsors link).
 */
public class SponsorListActivity extends PlainScreenActivity {
}
