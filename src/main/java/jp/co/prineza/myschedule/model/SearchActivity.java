package jp.co.prineza.myschedule.model;

/**
 * Search screen; opened with extra isSpeakers or isProgram (Boolean).
 */
public class SearchActivity extends PlainScreenActivity {
}
