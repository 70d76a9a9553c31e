/*
 * Lists the saved accounts for the user to pick from, plus one extra row at the end. With accounts
 * present the extra row is an add-account row; with none, a tips row comes first and then the
 * add-account row. getItemViewType maps each position to one of three layouts, and getView builds
 * the matching row. Taps on account rows and on an enabled add row are passed to the
 * OnAccountActionListener. The add row is disabled once its position reaches
 * Constants.MAX_ACCOUNT_COUNT.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.util.StringUtils;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
    /**
     * Three row kinds: 0 is an account, 1 is the add-account row and 2 is the tips row.
     * getItemViewType must return values only in this range, because ListView recycles views per
     * type.
     */
    private static final int VIEW_TYPE_COUNT=3;

    /**
     * Held by reference. Its size is read on every getCount, getItemViewType and getView call.
     */
    private List<Account> accounts;
    private LayoutInflater inflater;
    private Context context;
    private OnAccountActionListener listener;

    public AccountAdapter(List<Account> accounts, Context context,OnAccountActionListener listener) {
        this.accounts = accounts;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * An empty list gives 2 rows (tips, then add). n accounts give n+1 rows: for example, 3
     * accounts give positions 0 to 2 as accounts and position 3 as the add row.
     */
    @Override
    public int getCount() {
        // account, tips ,add button
        return accounts.size() == 0 ? 2 : accounts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object. Account rows hand their Account to the listener directly from
        // getAccountView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // account, tips ,add button
        if (accounts.size() == 0) {
            // With no accounts, position 0 is the tips row (type 2) and position 1 is the add row
            // (type 1).
            return position == 0 ? 1 : 2;
        } else {
            // Positions below the list size are accounts; the single position after them is the
            // add row.
            return position < accounts.size() ? 0 : 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View retView = null;
        switch (viewType) {
            case 0:
                retView = getAccountView(position, convertView, parent);
                break;
            case 1:
                // The add row's position equals the account count, or 1 when the list is empty. So
                // once the count reaches MAX_ACCOUNT_COUNT, position < MAX is false and the row is
                // shown disabled.
                retView =  getAddAccountView(position, convertView, parent, position < Constants.MAX_ACCOUNT_COUNT);
                break;
            case 2:
                // The tips row ignores convertView and is inflated anew on each call.
                retView = getTipsView();
                break;
        }
        return retView;
    }

    public View getAccountView(int position, View convertView, ViewGroup parent) {
        final Account account = accounts.get(position);
        AccountViewHolder viewHolder ;
        // A recycled convertView comes from a row of the same type 0, so its tag is always an
        // AccountViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_account_item_account, null);
            viewHolder = new AccountViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.accountNameTextView);
            viewHolder.verifyText = (TextView) convertView.findViewById(R.id.ifVerifyPwdTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AccountViewHolder) convertView.getTag();
        }

        String localNickname = account.getLocalNickName();
        String nickName = "";
        // The nickname is added in parentheses only when it is non-blank after trimming. For
        // example, a masked user name plus the nickname "Home" gives "<masked>(Home)".
        if (localNickname != null && !"".equals(localNickname.trim())) {
            nickName = "(" + localNickname + ")";
        }
        String accountName = StringUtils.maskSecret(account.getUserName()) + nickName;
        if (StringUtils.isEmpty(nickName)) {
            viewHolder.nameText.setText(accountName);
        } else {
            // The hint spannable is built only when a nickname was appended; a plain name is set
            // as text.
            SpannableStringBuilder builder = StringUtils.buildHintSpannable(context, accountName, 16);
            viewHolder.nameText.setText(builder);
        }
        viewHolder.verifyText.setText(account.hasToken() ? R.string.hasVerifyPassword : R.string.notVerifyPassword);

        // The listener is reset on each bind so that a recycled row reports the account now shown
        // in it, not the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountClick(account,account.hasToken());
                }
            }
        });

        return convertView;
    }

    public View getAddAccountView(int position, View convertView, ViewGroup parent, final boolean enabled) {
        // The convertView argument is replaced, so the add row is always inflated fresh.
        convertView = LayoutInflater.from(context).inflate(R.layout.account_add_bind_account, null);
        TextView addAccountLabelTextView = (TextView) convertView.findViewById(R.id.addAccountLabelTextView);
        addAccountLabelTextView.setText(enabled ? R.string.addAccount: R.string.addAccountLimit);
        Button mBtnAddAccount = (Button) convertView.findViewById(R.id.addAccountBtn);
        addAccountLabelTextView.setEnabled(enabled);
        mBtnAddAccount.setEnabled(enabled);
        // A disabled row gets no click listener, so tapping it does nothing.
        if (enabled) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddAccountClick();
                    }
                }
            });
        }

        return convertView;
    }

    public View getTipsView() {
        return LayoutInflater.from(context).inflate(R.layout.select_account_to_login_item_tips, null);
    }

    static class AccountViewHolder {
        TextView nameText;
        TextView verifyText;
    }

    /**
     * Implemented by the screen that hosts the list. hasToken is passed alongside the account so
     * the host can branch on it without asking the account again.
     */
    interface OnAccountActionListener {
        void onAccountClick(Account account,boolean hasToken);

        void onAddAccountClick();
    }
}
