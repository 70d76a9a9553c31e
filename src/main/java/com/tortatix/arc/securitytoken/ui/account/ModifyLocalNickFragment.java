/*
 * Lets the user add or change the local nickname of one account and saves it to the account
 * database. The account arrives either through onSysAction's bundle or from saved instance state,
 * and its current nickname is kept in nick as the baseline. initViews picks the add or modify
 * title and tips depending on whether that nickname is blank. Edits enable the confirm button only
 * when the trimmed input is non-empty and differs from the baseline, and either the button or the
 * keyboard Done action starts SaveNickTask. That task rejects a nickname already used by another
 * user name, otherwise updates a copy in the database, and on success updates the in-memory
 * account and leaves the page.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.EditTextWithClearButton;
import com.tortatix.arc.securitytoken.view.LoadingDialogFactory;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

import java.util.List;

// 修改，插入本地昵称
public class ModifyLocalNickFragment extends BaseSystemFragment implements View.OnClickListener {

    private static final Logger logger = Logger.getLogger(ModifyLocalNickFragment.class.getCanonicalName());

    /**
     * Bundle key shared by onSysAction's incoming data, getSysExtras and saved instance state, so
     * all three read and write the same account entry.
     */
    private static final String KEY_ACCOUNT = "key_account";

    @ViewInject(R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(R.id.modifyLocalNickTipsTextView)
    private TextView tipsTextView;

    @ViewInject(R.id.localNickEditText)
    private EditTextWithClearButton localNickEditText;

    @ViewInject(R.id.sureBtn)
    private Button sureButton;

    /**
     * Account being edited; initViews sets the title, the tips and the text listeners only when
     * this is non-null, and SaveNickTask clones it.
     */
    private Account account;
    /**
     * Baseline nickname that isNickChanged compares the input against, taken from the account
     * whenever the account is set; isNickChanged turns a null value into an empty string.
     */
    private String nick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modify_local_nick, null);

        ViewInjector.injectView(this, view);

        // Must run before initViews, which reads account. A restored state overrides
        // nothing when it holds no account.
        restoreAccount(savedInstanceState);
        initViews();

        return view;
    }

    private void restoreAccount(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Account savedAccount = savedInstanceState.getParcelable(KEY_ACCOUNT);
            if (savedAccount != null) {
                this.account = savedAccount;
                this.nick = savedAccount.getLocalNickName();
            }
        }
    }

    private void initViews() {
        // Starts disabled; the prefilled text set below is applied before the text watcher is
        // added, so prefilling alone does not enable the button.
        sureButton.setEnabled(false);
        sureButton.setOnClickListener(this);

        if (account != null) {
            String titleStr;
            int tipsStrId;

            // A blank stored nickname means adding, which leaves the field empty with the add
            // title; otherwise the trimmed current nickname is prefilled for editing.
            if (StringUtils.isBlank(account.getLocalNickName())) {
                titleStr = getString(R.string.addLocalNick);
                tipsStrId = R.string.addLocalNickTips1_format;
            } else {
                titleStr = getString(R.string.modifyLocalNick);
                localNickEditText.setText(account.getLocalNickName().trim());
                tipsStrId = R.string.modifyLocalNickTips1_format;
            }

            titleLayout.setTitleText(titleStr);
            // The tips string is formatted with the masked user name, not the raw one.
            tipsTextView.setText(getString(tipsStrId, StringUtils.maskSecret(account.getUserName())));
            localNickEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSureButton();
                }
            });
            localNickEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done submits only when the input passes the same check that enables the
                    // button; returning false otherwise leaves the action to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE && isNickChanged()) {
                        submitNick();
                        return true;
                    }

                    return false;
                }
            });
        } else {
            logger.error("error!!!! no account!!!!");
        }
    }

    /**
     * setEnabled is called only when the state actually flips.
     */
    private void updateSureButton() {
        if (isNickChanged()) {
            if (!sureButton.isEnabled()) {
                sureButton.setEnabled(true);
            }
        } else {
            if (sureButton.isEnabled()) {
                sureButton.setEnabled(false);
            }
        }
    }

    private boolean isNickChanged() {
        String newNick = localNickEditText.getText().toString();
        if (newNick == null) {
            newNick = "";
        }

        if (nick == null) {
            nick = "";
        }

        // Example: with baseline "Home", the input "  Home " trims to "Home" and counts as
        // unchanged; an input of only spaces counts as unchanged for any baseline, so the nickname
        // cannot be cleared on this page.
        return (!"".equals(newNick.trim()) && !newNick.trim().equals(nick));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sureBtn) {
            submitNick();
        }
    }

    private void submitNick() {
        String inputString = localNickEditText.getText().toString();
        if (inputString != null) {
            inputString = inputString.trim();
        } else {
            inputString = "";
        }
        // Saves the trimmed input, which is what isNickChanged compared; a new task is built for
        // each submit because an AsyncTask instance runs only once.
        SaveNickTask task = new SaveNickTask(getActivity(), inputString);
        task.execute();
    }

    @Override
    public void onSysAction(AbstractActivitySys sysUi, Bundle data) {
        super.onSysAction(sysUi, data);

        sysUi.setFooterVisible(true);

        if (data != null) {
            this.account = data.getParcelable(KEY_ACCOUNT);
            this.nick = account.getLocalNickName();
        }
    }

    @Override
    public Bundle getSysExtras() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ACCOUNT, account);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_ACCOUNT, account);
    }

    /**
     * Runs the duplicate check and the database update off the main thread, with a loading dialog
     * shown in between; the result code chooses the toast in onPostExecute.
     */
    private class SaveNickTask extends AsyncTask<Void, Void, Integer> {
        private static final int RESULT_OK = 1;
        private static final int RESULT_FAILED = 2;
        private static final int RESULT_DUPLICATE = 3;

        private Context context;
        /**
         * Trimmed nickname to save; inside this class it shadows the fragment's baseline nick.
         */
        private String nick;

        private Dialog progressDialog;
        private AccountDao accountDatabase;

        private SaveNickTask(Context context, String nick) {
            this.context = context;
            this.nick = nick;
            progressDialog = LoadingDialogFactory.create(context);
            accountDatabase = new AccountDao(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Works on a clone so the fragment's account takes the new nickname only after a
            // successful write.
            Account copy = (Account) account.clone();
            copy.setLocalNickName(nick);
            List<Account> accounts = accountDatabase.queryAll();
            boolean result = false;
            // 其他账户已使用相同的本地昵称时不允许保存
            for (Account other : accounts) {
                // Accounts are matched by user name, so the account being edited is skipped; the
                // nickname comparison is exact and case-sensitive, so "home" does not clash with
                // "Home".
                if (!other.getUserName().equals(copy.getUserName())) {
                    if (nick.equals(other.getLocalNickName())) {
                        return RESULT_DUPLICATE;
                    }
                }
            }

            // Example: if other accounts use "Work" and "Home", saving "Work" returns the
            // duplicate code before any write, while saving "Car" reaches this update.
            result = accountDatabase.update(copy);

            return result ? RESULT_OK : RESULT_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            switch (result) {
                case RESULT_OK:
                    // Keeps the in-memory account in step with the database row just written.
                    account.setLocalNickName(nick);
                    // The page is left only while this fragment is still attached; once detached
                    // the user has already left it.
                    AbstractActivitySys sysUi = ((AbstractActivitySys) getActivity());
                    if (sysUi != null) {
                        sysUi.onBackPressed();
                    }
                    // Uses the context given at construction, so the toast is still shown after
                    // the page has been left.
                    ToastManager.getInstance(context).showToast(R.string.inputLocalNickSuccessTips);
                    break;
                case RESULT_FAILED:
                    ToastManager.getInstance(context).showToast(R.string.inputLocalNickFailedTips);
                    break;
                case RESULT_DUPLICATE:
                    ToastManager.getInstance(context).showToast(R.string.localNickCantRepeatTips);
                    break;
            }
        }
    }
}
