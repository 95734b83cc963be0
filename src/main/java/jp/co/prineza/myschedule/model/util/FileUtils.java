/*
 * Groups stateless file helpers: recursive deletion, extraction of a zip into the folder that
 * holds it, file-name checks, reading event HTML and image files as UTF-8 text, reading and
 * copying APK assets, the files/onepas folder, and reading, copying and deleting through content
 * or file Uris. Event-file readers take their folders from MyResources and return null when a file
 * cannot be read, and their String wrappers turn that null into "". Text reads share readText,
 * which buffers 8192 bytes at a time and decodes the whole result as UTF-8. Uri helpers use plain
 * file streams for file: Uris and the ContentResolver for other schemes.
 */
package jp.co.prineza.myschedule.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.prineza.myschedule.model.MyResources;

/**
 * FileUtils
 * File helpers: event files under files/&lt;eventCode&gt;/res, APK assets, the OnePas member
 * folder, zip extraction and content Uris.
 */
public class FileUtils {

    /**
     * toAssetPath strips this prefix, and getAssetsImgUrl builds on it.
     */
    private static final String ASSET_URL_PREFIX = "file:///android_asset/";
    private static final String ASSETS_HTML_DIR = "html";
    private static final String ASSETS_IMG_DIR = "img";
    private static final String ONEPAS_DIR = "onepas";

    /**
     * isImageFile compares these against the lower-cased name, so "Photo.JPG" matches ".jpg".
     */
    private static final String[] IMAGE_EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"
    };

    private FileUtils() {
    }

    // ******************************************
    //  General files
    // ******************************************

    /** Deletes everything inside the folder and keeps the folder itself. */
    public static void clearDirectory(File dir) {
        // A null folder, or a path that listFiles cannot list, leaves nothing to clear.
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Failures on single children are ignored here; only delete() turns a failure into an
        // exception.
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    /** Deletes a file or a whole folder. Throws when something could not be deleted. */
    public static void delete(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        // Only the top-level result is checked, but a folder whose children could not all be
        // removed fails its own delete, so the failure still shows here.
        if (!deleteRecursively(file)) {
            throw new IOException("Cannot delete " + file.getPath());
        }
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A file that no longer exists after the attempt counts as deleted even when delete()
        // returned false.
        return file.delete() || !file.exists();
    }

    /**
     * Extracts a zip file into the folder that holds it (update.zip in tmp/ gives tmp/update/...).
     */
    public static void unzip(File zipFile) throws IOException {
        // Entry names are resolved against the zip's own folder, so the paths inside the zip
        // decide the subfolders that are created.
        File destDir = zipFile.getParentFile();
        // The trailing separator stops a sibling such as ".../tmp2" from passing the prefix test
        // for ".../tmp". With destPath ".../tmp/", an entry "../x" resolves to ".../x" and is
        // rejected.
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // パス外への展開は不可
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    // Extraction stops here, and entries written before the bad one stay on disk.
                    throw new IOException("Bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // An existing folder is accepted, because mkdirs returns false when the folder
                    // is already there.
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Cannot create " + out.getPath());
                    }
                    continue;
                }
                File parent = out.getParentFile();
                // Parent folders are created here too, since a zip need not hold separate
                // directory entries for them.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent.getPath());
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies one
                    // entry only.
                    while ((len = zis.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    public static boolean isImageFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Locale.US keeps lower-casing independent of the device locale.
        String lower = fileName.toLowerCase(Locale.US);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPdf(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.US).endsWith(".pdf");
    }

    /** Name for a camera photo: photo_yyyyMMdd_HHmmss.jpg. */
    public static String getTempPhotoFileName() {
        // Uses the default time zone with one-second resolution, so two photos taken in the same
        // second get the same name.
        return "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    public static void outputCompressImgToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                                               File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // compress reports failure as false, which becomes an IOException; the file has
            // already been opened and truncated by then.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Cannot write " + file.getPath());
            }
        }
    }

    // ******************************************
    //  Event files (files/<eventCode>/res)
    // ******************************************

    public static String readFromHtmlDir(Context context, String fileName) {
        // A missing file and an empty file both give "".
        return toStringOrEmpty(readFromHtmlDirSBuf(context, fileName));
    }

    /** Contents of res/html/&lt;fileName&gt;, or null when it cannot be read. */
    public static StringBuffer readFromHtmlDirSBuf(Context context, String fileName) {
        return readFile(new File(MyResources.getHtmlPath(context), fileName));
    }

    public static String readFromImgDir(Context context, String fileName) {
        return toStringOrEmpty(readFromImgDirSBuf(context, fileName));
    }

    /** Contents of res/img/&lt;fileName&gt;, or null when it cannot be read. */
    public static StringBuffer readFromImgDirSBuf(Context context, String fileName) {
        return readFile(new File(MyResources.getImgPath(context), fileName));
    }

    /** file:// URL of res/img/, the base URL for pages built from the event templates. */
    public static String getBaseUrlImg(Context context) {
        // The trailing "/" lets relative image paths in a page resolve inside res/img.
        return "file://" + MyResources.getImgPath(context).getPath() + "/";
    }

    private static StringBuffer readFile(File file) {
        // isFile is false both for a missing path and for a folder, and both give null.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is decoded as UTF-8. An IOException also gives null, so callers
            // cannot tell a read error from a missing file.
            return new StringBuffer(readText(in));
        } catch (IOException e) {
            return null;
        }
    }

    private static String toStringOrEmpty(StringBuffer sb) {
        return sb == null ? "" : sb.toString();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        // With a non-empty buffer, read returns 0 only at end of stream as -1, so "> 0" ends the
        // loop at end of data.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ******************************************
    //  APK assets
    // ******************************************

    /** Asset folder of the app's own HTML pages (for readFromAssetSBuf). */
    public static String getAssetsHtmlPath() {
        return ASSETS_HTML_DIR;
    }

    /** Asset path of an HTML page: "mb_auth.html" → "html/mb_auth.html". */
    public static String getAssetsFilePath(String fileName) {
        // The path is not normalised here; toAssetPath cleans it when it is opened.
        return ASSETS_HTML_DIR + "/" + fileName;
    }

    /** URL of the asset image folder, without the last "/" (callers add it). */
    public static String getAssetsImgUrl() {
        // Has no trailing slash, so callers write getAssetsImgUrl() + "/" + name.
        return ASSET_URL_PREFIX + ASSETS_IMG_DIR;
    }

    /**
     * Reads an asset as UTF-8 text. The path is relative to the assets folder; a
     * file:///android_asset/ prefix and doubled slashes are accepted.
     */
    public static StringBuffer readFromAssetSBuf(Context context, String path) throws IOException {
        // A missing asset raises an IOException to the caller, unlike the event-file readers,
        // which return null.
        try (InputStream in = context.getAssets().open(toAssetPath(path))) {
            return new StringBuffer(readText(in));
        }
    }

    /** Copies an asset (path relative to the assets folder) to a file. */
    public static void copyAssetsFileToFile(Context context, String assetPath, File dst) throws IOException {
        try (InputStream in = context.getAssets().open(toAssetPath(assetPath));
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private static String toAssetPath(String path) {
        String p = path;
        if (p.startsWith(ASSET_URL_PREFIX)) {
            p = p.substring(ASSET_URL_PREFIX.length());
        }
        p = p.replaceAll("/+", "/");
        // AssetManager paths are relative to the assets folder, so a leading "/" is removed.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    // ******************************************
    //  OnePas member folder (files/onepas)
    // ******************************************

    /** files/onepas, created when missing; null when it cannot be created. */
    public static File getOnePasDir(Context context) {
        File dir = new File(context.getFilesDir(), ONEPAS_DIR);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A plain file named onepas makes this return null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static boolean existsInOnePasMemberDir(Context context, String fileName) throws IOException {
        File dir = getOnePasDir(context);
        if (dir == null) {
            // Throws instead of returning false so a caller can tell a missing folder apart from a
            // missing file.
            throw new IOException("No OnePas folder");
        }
        return new File(dir, fileName).isFile();
    }

    /** file:// URL of the OnePas folder ending with "/", the base URL of the member card page. */
    public static String buildOnePasMemberBaseSceme(Context context) {
        File dir = getOnePasDir(context);
        if (dir == null) {
            return null;
        }
        return "file://" + dir.getPath() + "/";
    }

    // ******************************************
    //  Content Uris
    // ******************************************

    /** Display name of a content or file Uri ("" when unknown). */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String name = null;
        // Only content: Uris are queried; file: and other Uris use the last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The query can return a null cursor. Column 0 is DISPLAY_NAME, the only column
                // requested.
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (RuntimeException e) {
                // Errors from the provider fall through to the last-path-segment fallback.
                name = null;
            }
        }
        if (StringUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    /** Copies the data of one Uri (content or file) to another. */
    public static void copyUriToUri(Context context, Uri src, Uri dst) throws IOException {
        // If openOutput throws, try-with-resources still closes the input that was already opened.
        try (InputStream in = openInput(context, src);
             OutputStream out = openOutput(context, dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private static InputStream openInput(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file: Uri bypasses the ContentResolver and opens its path directly.
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null, which would fail later in the copy loop, so it becomes
        // an IOException here.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        // Mode "w" opens the target for writing.
        OutputStream out = context.getContentResolver().openOutputStream(uri, "w");
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }

    /** Deletes the file or document behind a Uri; failures are ignored. */
    public static void deleteUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                // The result of delete() is not checked.
                new File(uri.getPath()).delete();
            } else if (DocumentsContract.isDocumentUri(context, uri)) {
                // Document Uris are deleted through DocumentsContract, and other content Uris
                // through ContentResolver.delete.
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } else {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            // 削除できなくても処理を続ける
        }
    }
}
