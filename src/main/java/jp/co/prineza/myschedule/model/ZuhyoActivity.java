package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * Chart (figure) screen of an abstract or a session: shows the image file (extra file) of the
 * event's img folder.
 */
public class ZuhyoActivity extends PlainScreenActivity {

    public static Intent createAbstractIntent(Context context, String file) {
        return new Intent(context, ZuhyoActivity.class).putExtra("file", file).putExtra("isSession", false);
    }

    public static Intent createSessionIntent(Context context, String file) {
        return new Intent(context, ZuhyoActivity.class).putExtra("file", file).putExtra("isSession", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String file = getImageFile();
        if (!StringUtils.isEmpty(file)) {
            ((ImageView) findViewById(R.id.screensImage)).setImageBitmap(
                    BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), file.trim()).getPath()));
        }
    }

    /** Name of the image in the event's img folder; none shows no image. */
    protected String getImageFile() {
        return getIntent().getStringExtra("file");
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.screens_image;
    }
}
