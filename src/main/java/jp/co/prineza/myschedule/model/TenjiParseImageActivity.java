package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.fedorvlasov.lazylist.ImageLoader;

import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * Exhibition perspective image (app-exhibitors link with q = image URL). Its OK button is
 * remembered (hasYesClicked) and leads to the exhibitor tile list; after that the link opens the
 * tile list directly.
 */
public class TenjiParseImageActivity extends PlainScreenActivity {

    private static final String PREFS = "screens_tenji";
    private static final String KEY_YES_CLICKED = "yesClicked";
    private static final String EXTRA_URL = "url";

    public static Intent createIntent(Context context, String imageUrl) {
        return new Intent(context, TenjiParseImageActivity.class).putExtra(EXTRA_URL, imageUrl);
    }

    /** Whether the OK button of this screen was ever pressed. */
    public static boolean hasYesClicked(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_YES_CLICKED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = findViewById(R.id.screensImage);
        new ImageLoader(this, true).DisplayImage(getIntent().getStringExtra(EXTRA_URL), image);

        Button yes = findViewById(R.id.screensYes);
        yes.setText(ResourceConverter.convertId(R.string.ja_ok));
        yes.setOnClickListener(v -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_YES_CLICKED, true).apply();
            startActivity(TenjiTileListActivity.createIntent(this, true));
            finish();
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.screens_tenji_parse;
    }
}
