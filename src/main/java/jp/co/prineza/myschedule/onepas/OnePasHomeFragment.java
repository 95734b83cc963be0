/*
 * Shows the OnePAS home tab, built in code rather than from a layout: the member's name and number
 * above a member-card button. The button sends a member-id request to the host OnePasMainActivity.
 * The header's right icon and badge open the message list through a HeaderRightIconClickListener.
 * The tab re-reads the stored member info on each start and each time it is un-hidden, so the text
 * stays current.
 */
package jp.co.prineza.myschedule.onepas;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.dto.MemberInfoDto;

/**
 * OnePAS ホームタブ.
 * 会員証への入口(会員の氏名・会員番号と会員証ボタン)を表示し、ヘッダ右アイコン(メッセージ)のクリックを受け付ける。
 */
public class OnePasHomeFragment extends Fragment {

    /** 会員氏名・会員番号の表示 */
    private TextView mMemberText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 24dp is converted to pixels with the screen density; the same value is reused below as
        // the button's top margin.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        mMemberText = new TextView(inflater.getContext());
        mMemberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mMemberText.setGravity(Gravity.CENTER);
        // The text view is kept in a field so showTab can refill it each time the tab becomes
        // visible.
        root.addView(mMemberText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cardButton = new Button(inflater.getContext());
        cardButton.setText(R.string.op_memberCard);
        // The activity is fetched when the button is clicked, not captured at creation; a host
        // other than OnePasMainActivity, or a detached fragment, makes the click do nothing.
        cardButton.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnePasMainActivity) {
                // 会員でなければ OnePasMainActivity が会員昇格画面を先に出す
                ((OnePasMainActivity) activity).startFunctions(OnePasMainActivity.SCHEME_APP_MEMBERID + ":");
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        root.addView(cardButton, params);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof OnePasMainActivity) {
            // ヘッダ右アイコン・バッジでメッセージ一覧を開く
            HeaderRightIconClickListener listener = new HeaderRightIconClickListener((OnePasMainActivity) activity);
            // These views are looked up in the activity's layout, not in this fragment's view;
            // either may be absent, and then it is skipped.
            View rightIcon = activity.findViewById(R.id.headerrighticon);
            if (rightIcon != null) {
                rightIcon.setOnClickListener(listener);
            }
            View badge = activity.findViewById(R.id.badge);
            if (badge != null) {
                badge.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden tab is not refreshed on start; it is refreshed later through onHiddenChanged
        // when it is shown.
        if (!isHidden()) {
            showTab();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTab();
        }
    }

    /**
     * ヘッダタイトルと会員表示を更新する.
     */
    private void showTab() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof OnePasMainActivity) {
            ((OnePasMainActivity) activity).setHeader(getText(R.string.op_memberCard), true);
        }
        if (mMemberText != null) {
            // The stored member info is read again on every show, so changes made since the last
            // show appear.
            MemberInfoDto member = TrnMemberInfo.getMemberInfo(activity);
            if (member == null) {
                mMemberText.setText("");
            } else {
                String name = member.mName != null ? member.mName : "";
                String no = member.mMemberno != null ? member.mMemberno : "";
                // Name "A" with number "123" shows "A\n123"; an empty or null number shows only
                // "A"; with no member info the text is cleared.
                mMemberText.setText(no.isEmpty() ? name : name + "\n" + no);
            }
        }
    }
}
