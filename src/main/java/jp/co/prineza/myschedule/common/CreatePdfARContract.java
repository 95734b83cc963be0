package jp.co.prineza.myschedule.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * PDF の保存先をユーザーに選ばせる（SAF の ACTION_CREATE_DOCUMENT、application/pdf）。
 * 入力は初期ファイル名、結果は作成された文書の Uri（キャンセル時は null）。
 */
public class CreatePdfARContract extends ActivityResultContract<String, Uri> {

    /** PDF の MIME タイプ */
    public static final String MIME_TYPE_PDF = "application/pdf";

    @Override
    public Intent createIntent(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MIME_TYPE_PDF);
        if (fileName != null && !fileName.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
        }
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getData();
    }
}
