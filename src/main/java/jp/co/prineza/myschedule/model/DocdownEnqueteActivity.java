/*
 * Factory methods for intents to this screen, each carrying the session id under "sessionId" and a
 * "kind" extra, "document" or "enquete", their only difference.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Document download or questionnaire screen of one session.
 */
public class DocdownEnqueteActivity extends PlainScreenActivity {

    /**
     * putExtra returns the same intent, so the chain yields one intent with both extras.
     */
    public static Intent createDocumentIntent(Context context, int sessionId) {
        return new Intent(context, DocdownEnqueteActivity.class).putExtra("sessionId", sessionId).putExtra("kind", "document");
    }

    public static Intent createEnqueteIntent(Context context, int sessionId) {
        return new Intent(context, DocdownEnqueteActivity.class).putExtra("sessionId", sessionId).putExtra("kind", "enquete");
    }
}
