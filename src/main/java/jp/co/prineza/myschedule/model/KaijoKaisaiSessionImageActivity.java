package jp.co.prineza.myschedule.model;

/**
 * Floor image screen; opened with extra zumenId (floor drawing id).
 */
public class KaijoKaisaiSessionImageActivity extends PlainScreenActivity {
}
