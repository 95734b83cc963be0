/*
 * Builds intents to the event-wide screen that carry only a "kind" extra, "enquete" or "document",
 * and no session id, unlike DocdownEnqueteActivity.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Event-wide document download or questionnaire screen (app-document / app-questionnaire).
 */
public class EventDocdownEnqueteActivity extends PlainScreenActivity {

    public static Intent createEventEnqueteIntent(Context context) {
        return new Intent(context, EventDocdownEnqueteActivity.class).putExtra("kind", "enquete");
    }

    public static Intent createEventDocumentIntent(Context context) {
        return new Intent(context, EventDocdownEnqueteActivity.class).putExtra("kind", "document");
    }
}
