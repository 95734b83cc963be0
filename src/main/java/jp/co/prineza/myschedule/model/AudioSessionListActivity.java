package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Audio (live sound) session list screen (app-voice link, type 0..2), and the builder of the
 * audio streaming site address of a venue.
 */
public class AudioSessionListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int type) {
        return new Intent(context, AudioSessionListActivity.class).putExtra("type", type);
    }

    /**
     * Address of the audio streaming site of one venue: the site URL (string resource
     * screens_audioSiteUrl) with query kaijo=&lt;venue id&gt;.
     * @return null when no site URL is configured
     */
    public static Uri buildAudioSiteUri(Context context, int kaijoId) {
        String base = context.getString(R.string.screens_audioSiteUrl);
        if (base.isEmpty()) {
            return null;
        }
        return Uri.parse(base).buildUpon()
                .appendQueryParameter("kaijo", Integer.toString(kaijoId)).build();
    }
}
