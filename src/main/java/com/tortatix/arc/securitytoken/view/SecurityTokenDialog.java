/*
 * Shows a frameless dialog with a title, a message, and either one confirm button or a
 * cancel/confirm pair, and reports the press to an optional listener. The static factory stores
 * the title, the content and the dialog type's int code in the fragment arguments. onCreateView
 * inflates the layout, fills the annotated fields through ViewInjector, and then reads those
 * arguments back in updateViews. Every button press dismisses the dialog first and only then calls
 * the listener, which must be set with setOnDialogClickListener to receive anything.
 */
package com.tortatix.arc.securitytoken.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class SecurityTokenDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance, which writes them, and updateViews, which reads them;
     * changing only one side makes the dialog read null text or type 0.
     */
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_CONTENT = "key_content";
    private static final String KEY_DIALOG_TYPE = "key_dialog_type";

    /**
     * These fields are filled by ViewInjector.injectView from the ids in their annotations, so
     * they stay null until onCreateView has run.
     */
    @ViewInject(id = R.id.title_textview)
    private TextView titleTextView;
    @ViewInject(id = R.id.content_textview)
    private TextView contentTextView;
    @ViewInject(id = R.id.two_btns_layout)
    private LinearLayout twoBtnsLayout;
    @ViewInject(id = R.id.negativeButton)
    private Button negativeButton;
    @ViewInject(id = R.id.positiveButton)
    private Button positiveButton;
    @ViewInject(id = R.id.only_one_btn_positive_btn)
    private Button onlyOneBtnPositiveButton;

    /**
     * May stay null; onClick checks it before each callback.
     */
    private OnDialogClickListener listener;

    /**
     * Build dialogs through this factory, because updateViews reads getArguments() directly and
     * needs all three keys to be present.
     */
    public static SecurityTokenDialog newInstance(String title, String content, TypeOfDialog typeOfDialog) {
        SecurityTokenDialog dialog = new SecurityTokenDialog();
        dialog.setStyle(STYLE_NO_FRAME, R.style.Security_Token_Dialog);
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_CONTENT, content);
        // The enum is stored as its int code, 1 or 2, so that updateViews can switch on the
        // constants.
        arguments.putInt(KEY_DIALOG_TYPE, typeOfDialog.getTypeIntValue());
        dialog.setArguments(arguments);
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_security_token_dialog, null);
        // Must run before updateViews, which dereferences the injected fields.
        ViewInjector.injectView(this, rootView);
        updateViews();
        return rootView;
    }

    private void updateViews() {
        titleTextView.setText(getArguments().getString(KEY_TITLE));
        contentTextView.setText(getArguments().getString(KEY_CONTENT));
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        onlyOneBtnPositiveButton.setOnClickListener(this);

        // getInt returns 0 when the key is absent; 0 matches neither case, so both button areas
        // keep the visibility set in the layout.
        int dialogType = getArguments().getInt(KEY_DIALOG_TYPE);
        switch (dialogType) {
            case TypeOfDialog.TYPE_OF_TWO_BTNS_DIALOG:
                // INVISIBLE keeps the hidden area's space in the layout, unlike GONE.
                onlyOneBtnPositiveButton.setVisibility(View.INVISIBLE);
                twoBtnsLayout.setVisibility(View.VISIBLE);
                break;
            case TypeOfDialog.TYPE_OF_ONLY_ONE_BTN_DIALOG:
                onlyOneBtnPositiveButton.setVisibility(View.VISIBLE);
                twoBtnsLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.negativeButton:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.positiveButton:
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            // The single button maps to onConfirm, just like the positive button of the two-button
            // layout, so a listener cannot tell which layout was shown.
            case R.id.only_one_btn_positive_btn:
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Pairs each dialog variant with the int code stored in the arguments; the codes are
     * compile-time constants so they can serve as switch labels in updateViews.
     */
    public enum TypeOfDialog {
        TypeOfOnlyOneBtnDialog(TypeOfDialog.TYPE_OF_ONLY_ONE_BTN_DIALOG),
        TypeOfTwoBtnsDialog(TypeOfDialog.TYPE_OF_TWO_BTNS_DIALOG);
        private final int mType;

        TypeOfDialog(int type) {
            mType = type;
        }

        public int getTypeIntValue() {
            return mType;
        }

        public static final int TYPE_OF_ONLY_ONE_BTN_DIALOG = 1;
        public static final int TYPE_OF_TWO_BTNS_DIALOG = 2;
    }

    /**
     * Both callbacks run after dismiss() has already been called.
     */
    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();
    }
}
