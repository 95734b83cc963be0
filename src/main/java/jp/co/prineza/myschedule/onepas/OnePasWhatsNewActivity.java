/*
 * Shows the notifications page in the shared WebView base activity and turns its custom-scheme
 * links into navigation. createWhatsNewIntent builds the start URL with a user-id query and
 * returns null when appendUseridQuery does, so callers must handle null. Each intercepted URL goes
 * to showDetail: app-detail links open the detail screen, and app-browser links carry the real
 * target in a url query parameter, which is downloaded as a PDF, opened after a seamless login or
 * handed to an external browser. URLs with any other scheme load in the WebView.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

public class OnePasWhatsNewActivity extends OnePasWebViewBaseActivity {
    // --- static public methods ---
    public static Intent createWhatsNewIntent(
            Context context
    ) {
        Uri uri = OnePasCommon.appendUseridQuery(
                context
                , OnePasCommon.getPrdOrDevStringRes(R.string.op_whatsNewUrl)
        );
        if (uri != null) {
            Intent intent = new Intent(
                    context
                    , OnePasWhatsNewActivity.class
            );
            intent.setData(uri);
            intent.putExtra( //
                    INTENT_TITLE_RES //
                    , R.string.op_notification //
            );
            return intent;
        }
        return null;
    }

    // --- OnePasWebViewBaseActivity ---
    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the URL out of the WebView; showDetail returns false only for a
        // non-empty scheme other than app-detail and app-browser.
        return showDetail(url);
    }

    @Override
    protected boolean isContentReloadOnRestart() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown so no progress dialog stays open once the activity is gone.
        dismissProgressDialog();
    }

    // --- Detail URL Handling ---
    private boolean showDetail(String url) {
        Uri loadUrl = Uri.parse(url);
        if (loadUrl == null) {
            return true;
        }

        String scheme = loadUrl.getScheme();
        // URLs without a scheme are blocked rather than loaded.
        if (StringUtils.isEmpty(scheme)) {
            return true;
        }

        switch (scheme) {
            case "app-detail":
                String detailUrl = url.replaceFirst("app-detail", "https");
                Intent intent = OnePasWhatsNewDetailActivity.createWhatsNewDetailIntent(
                        this
                        , detailUrl
                );
                startActivity(intent);
                break;
            case "app-browser":
                // The app-browser link itself is never loaded; the target comes from its url
                // parameter, and an empty or missing one does nothing.
                String urlStr = loadUrl.getQueryParameter("url");
                if (!StringUtils.isEmpty(urlStr)) {
                    Uri parseUri = Uri.parse(urlStr);
                    // extUri drops the members-site parameter, while parseUri keeps it so the
                    // check below can still read it.
                    String extUri = Common.deletOnepasMembersSiteParameter(urlStr);// Remove members site parameter for external link
                    if (OnePasCommon.isPdf(parseUri)) {
                        if (!Common.isConnected(getApplicationContext())) {
                            showAlertDialog(14);
                        } else {
                            String schemeStr = parseUri.getScheme();
                            // Only an http PDF goes to the external browser; a PDF with any other
                            // scheme is downloaded and shown in the app.
                            if ("http".equals(schemeStr)) {
                                // External browser opens for http
                                Intent browserintent = UiUtils.createIntentBrowser(extUri);
                                try {
                                    startActivity(browserintent);
                                } catch (ActivityNotFoundException aex) {
                                }
                            } else {
                                startPdfDownload(extUri); // Open with container if it is pdf
                            }
                        }
                    } else {
                        String querys = parseUri.getQueryParameter("onepas_members_site");
                        // Seamless login runs only when the target has onepas_members_site=1 and
                        // member info is stored; otherwise the link falls through to the external
                        // browser.
                        if ((querys != null) && ("1".equals(querys))) {
                            if (TrnMemberInfo.hasMemberInfo(this)) {
                                String seamlessParam = getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI));
                                String subSeamlessParam = getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_secondSeamlessAPI));
                                seamlessLogin(
                                        seamlessParam//
                                        , subSeamlessParam //
                                        , extUri //
                                        , null //
                                );
                                break;
                            }
                        }
                        Intent browserintent = UiUtils.createIntentBrowser(extUri);
                        try {
                            startActivity(browserintent);
                        } catch (ActivityNotFoundException aex) {
                        }
                    }
                }
                break;
            default:
                return false;
        }
        // Both handled schemes end here, so neither is loaded in the WebView.
        return true;
    }
}
