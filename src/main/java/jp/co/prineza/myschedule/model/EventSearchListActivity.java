package jp.co.prineza.myschedule.model;

/**
 * Event search list screen; MyResources.update shows common (co_) texts on it like on EventListActivity.
 */
public class EventSearchListActivity extends PlainScreenActivity {
}
