/*
 * Builds intents for the Q&A screen: createIntent passes the kind and the target id, and the tweet
 * variants set tweet to true with the session id and, for a presentation, its endai id.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Q&A screen: kind 1 session, 2 endai (presentation); the tweet intents open its tweet form.
 */
public class QandAActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int kind, int id) {
        return new Intent(context, QandAActivity.class).putExtra("kind", kind).putExtra("id", id);
    }

    public static Intent createTweetIntent(Context context, int sessionId) {
        return new Intent(context, QandAActivity.class).putExtra("tweet", true).putExtra("sessionId", sessionId);
    }

    /**
     * Built on the session tweet intent, so it carries tweet, sessionId and endaiId.
     */
    public static Intent createEndaiTweetIntent(Context context, int sessionId, int endaiId) {
        return createTweetIntent(context, sessionId).putExtra("endaiId", endaiId);
    }
}
