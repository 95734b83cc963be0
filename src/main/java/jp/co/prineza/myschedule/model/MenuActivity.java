package jp.co.prineza.myschedule.model;

/**
 * Information menu screen (app-information link).
 */
public class MenuActivity extends PlainScreenActivity {
}
