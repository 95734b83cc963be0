package jp.co.prineza.myschedule.namecard;

import jp.co.prineza.myschedule.dto.Tuple3;

/**
 * NAME CARDサーバー(および決済サーバー)との通信結果を受け取るリスナ。
 * 結果は (1 = 応答あり | それ以外 = 通信エラー, HTTPステータス "200"/"402"/"404"/"409", メッセージ)。
 */
public interface OnNameCardServerPostListener {

    /** 通信開始直前(メインスレッド)に呼ばれる。 */
    void onPreExecuteNameCardServer();

    /** 通信結果(メインスレッド)。 */
    void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode);

    /** 呼び出し元の画面が終了していて結果を使えない場合に呼ばれる。 */
    void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode);
}
