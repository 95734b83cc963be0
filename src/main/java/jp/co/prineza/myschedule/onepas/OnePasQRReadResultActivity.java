/*
 * Shows the raw string read from a QR code, passed in the launch intent under one extra key. The
 * string appears in a scrollable, selectable text view in which web URLs become links. A close
 * button finishes the screen.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;

/**
 * 読み取ったQRコードの文字列を表示するアクティビティ(URL はリンクになる).
 */
public class OnePasQRReadResultActivity extends ContainerBaseActivity {

    /** 起動インテントに渡す読み取り文字列 */
    private static final String INTENT_KEY_RAW = "raw";

    /**
     * 読み取り結果画面の Intent を生成する.
     *
     * @param context Context
     * @param raw     読み取った文字列
     * @return Intent。文字列が空なら null
     */
    public static Intent createIntent(Context context, String raw) {
        // With no text there is nothing to show; callers must check for null before starting the
        // activity.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(context, OnePasQRReadResultActivity.class);
        intent.putExtra(INTENT_KEY_RAW, raw);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.op_QRScanner);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setId(R.id.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(0, padding, 0, padding);
        // Only web URLs are linked; the rest stays plain text, and it is selectable so it can be
        // copied.
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setText(getIntent().getStringExtra(INTENT_KEY_RAW));
        text.setTextIsSelectable(true);
        scroll.addView(text);
        // Height 0 with weight 1 lets the scroll area take the space left between the title and
        // the close button, so long text scrolls and the button stays on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button close = new Button(this);
        close.setText(R.string.op_close);
        // Finishing returns to the screen that launched this one.
        close.setOnClickListener(v -> finish());
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }
}
