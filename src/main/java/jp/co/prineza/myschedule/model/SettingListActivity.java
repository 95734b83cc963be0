package jp.co.prineza.myschedule.model;

/**
 * Settings screen (app-settings link).
 */
public class SettingListActivity extends PlainScreenActivity {
}
