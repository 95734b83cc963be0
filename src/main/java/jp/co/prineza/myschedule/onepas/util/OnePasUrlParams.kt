package jp.co.prineza.myschedule.onepas.util

/*
 * onepas User URL Parameters
 */
class OnePasUrlParams {
    companion object {
        const val SCHEME_APP_DETAIL = "app-detail"
        const val SCHEME_APP_BROWSER = "app-browser"
        const val SCHEME_APP_MORE = "app-more"
        const val SCHEME_APP_NOTICE = "app-notice"
        const val SCHEME_APP_SETTING_COMPLETED = "app-setting-completed"

        /**
         * Seamless Parameters
         * @return OnePas Members site Seamless Parameters
         */
        const val SEAMLESS_PARAMETER_KEY_ONEPAS_MEMBERS_SITE = "onepas_members_site"
        /**
         * 呼称
         * @return Seamless Parameters
         */
        const val SEAMLESS_PARAMETER_KEY_URL = "url"
        /**
         * 呼称
         */
        const val SEAMLESS_PARAMETER_KEY_TITLE = "title"
        /**
         * 呼称
         */
        const val SEAMLESS_PARAMETER_KEY_LINK = "link"
        /**
         * 呼称
         * @return Seamless Parameters
         */
        const val SEAMLESS_PARAMETER_KEY_VIEWTYPE = "type"

        /**
         * システムURL用の「type」
         * @return type=1
         */
        const val SEAMLESS_PARAMETER_VALUE_ONE = "1"

        /**
         * ブラウザ表示
         */
        const val SEAMLESS_PARAMETER_VALUE_BROWSER = "browser"

        /**
         * WebView表示
         */
        const val SEAMLESS_PARAMETER_VALUE_WEBVIEW = "webview"

        /**
         * 外部表示
         */
        const val SEAMLESS_PARAMETER_VALUE_EXTERNAL = "external"

    }
}
