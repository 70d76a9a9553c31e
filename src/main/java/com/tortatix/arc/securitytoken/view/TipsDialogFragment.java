/*
 * Shows a support-library dialog with one of two fixed messages about an Account, and reports sure
 * or cancel together with that account. newInstance stores the dialog type's int code and the
 * Parcelable account in the arguments. onCreateView inflates the layout and injects the annotated
 * fields, then initData reads the arguments back, chooses the message and wires the buttons. Each
 * press dismisses the dialog before calling the optional listener.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class TipsDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String KEY_ACCOUNT = "key_account";
    /**
     * The key's text differs from the constant's name; only put and get need to use the same
     * constant.
     */
    private static final String KEY_DIALOG_TYPE = "KEY_DIALOG_TYPE_INT";

    @ViewInject(id = R.id.messageTextView)
    private TextView messageTextView;
    @ViewInject(id = R.id.cancelBtn)
    private Button cancelButton;
    @ViewInject(id = R.id.sureBtn)
    private Button sureButton;

    private Account account;

    private OnTipsClickListener listener;

    public static TipsDialogFragment newInstance(Account account,  TypeOfDialog typeOfDialog) {
        TipsDialogFragment dialogFragment = new TipsDialogFragment();
        // A theme of 0 lets DialogFragment pick its default theme for STYLE_NO_TITLE.
        dialogFragment.setStyle(STYLE_NO_TITLE, 0);
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_DIALOG_TYPE,typeOfDialog.getTypeIntValue());
        arguments.putParcelable(KEY_ACCOUNT, account);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_tips, null);
        ViewInjector.injectView(this, rootView);
        initData();
        return rootView;
    }

    private void initData() {
        // Kept in a field so both click callbacks pass the account read from the arguments.
        account = getArguments().getParcelable(KEY_ACCOUNT);
        int typeOfDialog = getArguments().getInt(KEY_DIALOG_TYPE);
        setDialogMessage(typeOfDialog);
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

    }

    /**
     * Type 1 gives the cover-token text and type 2 the unbind warning with an icon. Any other code
     * leaves message null, and the TextView then shows empty text.
     */
    private void setDialogMessage(int typeOfDialog) {
        Resources resources = getResources();
        String message = null;
        if (TipsDialogFragment.TypeOfDialog.TYPE_OF_COVER_TOKEN_DIALOG == typeOfDialog) {
            message = resources.getString(R.string.coverTokenTips);
        }
        if (TipsDialogFragment.TypeOfDialog.TYPE_OF_WARNNING_UNBIND_DIALOG == typeOfDialog) {
            message = resources.getString(R.string.unbindAccountWarningUserTips);
            // Puts the warning icon left of the text at its intrinsic size; only the unbind
            // warning gets it.
            messageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warnning_icon, 0, 0, 0);
        }
        messageTextView.setText(message);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            case R.id.cancelBtn:
                // Both buttons dismiss before calling the listener.
                dismiss();
                if (listener != null) {
                    listener.onCancelClick(account);
                }
                break;
            case R.id.sureBtn:
                dismiss();
                if (listener != null) {
                    listener.onSureClick(account);
                }
                break;
        }

    }

    public void setOnTipsClickListener(OnTipsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Pairs each variant with the int code stored in the arguments; the codes are compile-time
     * constants read back by setDialogMessage.
     */
    public enum TypeOfDialog {
        TypeOfCoverTokenDialog(TypeOfDialog.TYPE_OF_COVER_TOKEN_DIALOG),
        TypeOfWarningUnbindDialog(TypeOfDialog.TYPE_OF_WARNNING_UNBIND_DIALOG);
        private final int mType;

        TypeOfDialog(int type) {
            mType = type;
        }

        public int getTypeIntValue() {
            return mType;
        }

        public static final int TYPE_OF_COVER_TOKEN_DIALOG = 1;
        public static final int TYPE_OF_WARNNING_UNBIND_DIALOG = 2;

    }

    /**
     * Both callbacks receive the account taken from the arguments, which is null if newInstance
     * was given null.
     */
    public interface OnTipsClickListener {
        void onSureClick(Account account);

        void onCancelClick(Account account);
    }

}
