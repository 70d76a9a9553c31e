/*
 * Backs the bound-account list with one row per account plus a trailing "add account" row.
 * getCount reports one more than the account count, getItemViewType marks the last position as the
 * add row, and getView sends each position to the builder for its type. Account rows are SlideView
 * instances that wrap a content view and an unbind menu view; they are recycled through a holder
 * stored as the view's tag, and each is registered with the list view as its slide listener. Taps
 * on rows and menus are forwarded to the AccountActionListener given at construction, carrying the
 * Account bound to that row.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.view.ListViewCompat;
import com.tortatix.arc.securitytoken.view.SlideView;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {
    private static final Logger LOG = Logger.getLogger(AccountListAdapter.class.getCanonicalName());

    private Context context;
    private List<Account> accounts;
    private AccountActionListener actionListener;
    /**
     * Handed to every account SlideView as its slide listener on each bind.
     */
    private ListViewCompat listView;

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, because the list view indexes
     * its recycle bins by them.
     */
    private static final int TYPE_ACCOUNT = 0;
    private static final int TYPE_ADD_BUTTON = 1;

    public interface AccountActionListener {
        void onAccountUnbind(Account account);

        void onAccountManage(Account account);

        void onAddAccountClick();
    }

    public AccountListAdapter(Context context, AccountActionListener actionListener, List<Account> accounts, ListViewCompat listView) {
        this.context = context;
        this.actionListener = actionListener;
        this.accounts = accounts;
        this.listView = listView;
    }

    @Override
    public int getViewTypeCount() {
        // Recycling is per type, so a convertView passed for an account row was built by
        // createAccountItemView, which the SlideView cast there relies on.
        return 2;
    }

    @Override
    public int getCount() {
        // The extra slot is the add row, so an empty account list still yields one row, the add
        // row at position 0.
        return accounts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to accounts.size() - 1 are accounts, so the add row's index always equals
        // the account count.
        if (position == getCount() - 1) {
            return TYPE_ADD_BUTTON;
        }
        return TYPE_ACCOUNT;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not looked up through getItem; each row's listeners capture their Account
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View accountView = null;
        switch (type) {
            case TYPE_ACCOUNT:
                accountView = createAccountItemView(position, convertView, parent);
                break;
            case TYPE_ADD_BUTTON:
                // The add row sits at index accounts.size(), so it is disabled exactly when the
                // number of accounts equals Constants.MAX_ACCOUNT_COUNT, and its label switches to
                // the limit text.
                accountView = createAddAccountView(position, convertView, parent, position != Constants.MAX_ACCOUNT_COUNT);
                break;
            // getItemViewType returns only the two types above, so this branch builds the same add
            // row as TYPE_ADD_BUTTON.
            default:
                accountView = createAddAccountView(position, convertView, parent, position != Constants.MAX_ACCOUNT_COUNT);
                break;
        }
        return accountView;
    }

    private View createAddAccountView(int position, View convertView, ViewGroup parent, boolean enable) {
        // A new view is inflated on every call for this row; convertView is not consulted.
        View contentView = LayoutInflater.from(context).inflate(R.layout.account_add_bind_account, null);
        TextView labelView = (TextView) contentView.findViewById(R.id.addAccountLabelTextView);
        labelView.setText(enable ? R.string.addAccount : R.string.addAccountLimit);
        labelView.setEnabled(enable);
        Button addButton = (Button) contentView.findViewById(R.id.addAccountBtn);
        addButton.setEnabled(enable);
        // The click listener goes on the whole content view and only when enabled, so at the
        // account limit tapping the row does nothing; addButton itself gets no listener here.
        if (enable) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onAddAccountClick();
                }
            });
        }
        return contentView;
    }

    private View createAccountItemView(int position, View convertView, ViewGroup parent) {

        // The add row never reaches this method, so position is always a valid index into
        // accounts.
        final Account account = accounts.get(position);
        SlideView slideView = (SlideView) convertView;
        AccountViewHolder holder;
        // No recycled view: build the SlideView from content and menu layouts and cache their
        // child views in a holder, so later binds skip findViewById.
        if (null == slideView) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.bind_account_item, null);
            View menuView = View.inflate(context, R.layout.account_unbind_menu, null);

            slideView = new SlideView(context);
            slideView.setContentView(contentView);
            slideView.setMenuView(menuView);

            holder = new AccountViewHolder();
            holder.label = (TextView) contentView.findViewById(R.id.bindAccountLeftTextView);
            holder.menuButton = (Button) contentView.findViewById(R.id.bindAccountMenuBtn);
            holder.menuLayout = (RelativeLayout) menuView;
            slideView.setTag(holder);
        } else {
            holder = (AccountViewHolder) slideView.getTag();
        }
        // Listener registration and shrink() run on every bind, recycled rows included, before
        // this account's data and listeners are attached.
        slideView.setOnSlideListener(listView);
        slideView.shrink();

        // Listeners are replaced on each bind so they capture the current final account; a
        // recycled row left with old listeners would act on the account it showed before.
        holder.menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    actionListener.onAccountUnbind(account);
                }
            }
        });

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    actionListener.onAccountManage(account);
                }
            }
        });

        String nickName = account.getLocalNickName();

        String newNickName = "";
        // A null, empty or whitespace-only nickname adds nothing; "Home" becomes the suffix
        // "(Home)" appended to the masked user name.
        if (null != nickName && !"".equals(nickName.trim())) {
            newNickName = "(" + nickName + ")";
        }

        String userName = StringUtils.maskSecret(account.getUserName());
        userName = userName + newNickName;

        // Only labels that carry a nickname suffix go through buildHintSpannable; plain masked
        // names are set as ordinary text.
        if (StringUtils.isEmpty(newNickName)) {
            holder.label.setText(userName);
        } else {
            SpannableStringBuilder spanbleString = StringUtils.buildHintSpannable(context, userName, 16);
            holder.label.setText(spanbleString);
        }

        return slideView;
    }

    /**
     * Holds the child views of a recycled account row; stored as the SlideView's tag.
     */
    private static class AccountViewHolder {
        TextView label;
        Button menuButton;
        RelativeLayout menuLayout;
    }
}
