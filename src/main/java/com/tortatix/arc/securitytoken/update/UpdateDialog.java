/*
 * Shows details of an available update with two buttons, update now and close. newInstance stores
 * the Upgrade and the force flag in the fragment arguments. After the view is inflated and
 * injected, bindViews reads them back, fills in the version name and HTML description, and shows
 * the force tip only when the update is forced. Each button dismisses the dialog and then passes
 * the same Upgrade to the listener. The listener lives only in a field set by setListener, not in
 * the arguments, so every new instance needs it set again.
 */
package com.tortatix.arc.securitytoken.update;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(UpdateDialog.class.getCanonicalName());
    public static final String ARG_UPGRADE = "key_upgrade";

    public static final String ARG_IS_FORCE_UPDATE = "key_is_force_update";
    /**
     * 是否要强制升级的提示
     */
    @ViewInject(R.id.mustUpdateTipsTextView)
    private TextView mustUpdateTips;

    /**
     * 新app版本名称
     */
    @ViewInject(R.id.newVersionTextView)
    private TextView newVersionText;

    /**
     * app更新描述
     */
    @ViewInject(R.id.newVersionDescription)
    private TextView descriptionText;

    /**
     * 立即更新按钮
     */
    @ViewInject(R.id.updateNowBtn)
    private Button updateNowButton;

    /**
     * 关闭按钮
     */
    @ViewInject(R.id.updateCloseBtn)
    private Button updateCloseButton;

    /**
     * 监听器，Dialog需要外部的交互时才使用
     */
    private UpdateListener listener;

    /**
     * Read from the arguments in bindViews, not in newInstance, and passed unchanged to the
     * listener; null if the argument was missing.
     */
    private Upgrade upgrade;

    private boolean forceUpdate;

    public static UpdateDialog newInstance(Upgrade upgrade, boolean isForceUpgrade) {
        UpdateDialog dialog = new UpdateDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_UPGRADE, upgrade);
        bundle.putBoolean(ARG_IS_FORCE_UPDATE, isForceUpgrade);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.update_dialog_fragment, null);
        // Fills the @ViewInject fields; bindViews dereferences them, so this call must come first.
        ViewInjector.injectView(this, v);
        bindViews();
        return v;
    }

    /**
     *  Dialog监听器
     */
    private void bindViews() {
        updateNowButton.setOnClickListener(this);
        updateCloseButton.setOnClickListener(this);

        upgrade = getArguments().getParcelable(ARG_UPGRADE);
        forceUpdate = getArguments().getBoolean(ARG_IS_FORCE_UPDATE);

        // With no Upgrade the text views keep their layout content and the buttons still work,
        // passing null to the listener.
        if (upgrade != null) {
            newVersionText.setText(upgrade.getNewVersionName());
            mustUpdateTips.setVisibility(forceUpdate ? View.VISIBLE : View.GONE);
            // The description is parsed as HTML, so markup tags in it render as formatting.
            descriptionText.setText(Html.fromHtml(upgrade.getDescription()));
        } else {
            LOG.e("error! can't get Upgrade instance!");
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through without any action.
        switch (v.getId()) {
            case R.id.updateNowBtn:
                // Dismisses first, then calls the listener only if one is set and the fragment is
                // still attached to an activity.
                dismiss();
                // 立即更新
                if (null != listener && null != getActivity()) {
                    listener.onUpdateNowClick(v, upgrade);
                }
                break;

            // 关闭
            case R.id.updateCloseBtn:
                dismiss();
                if (null != listener) {
                    listener.onCloseClick(v, upgrade);
                }
                break;
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * <p><b>描述:</b> 更新对话框上面按钮的点击监听器回调接口
     */
    public interface UpdateListener {

        /**
         * <p><b>描述:</b> 点击立即更新按钮，调用此方法
         *
         * @param v       点击的Button
         * @param upgrade 包含更新信息的Upgrade对象
         */
        void onUpdateNowClick(View v, Upgrade upgrade);

        /**
         * <p><b>描述:</b> 点击关闭按钮触发此方法
         *
         * @param v       点击的Button
         * @param upgrade 包含更新信息的Upgrade对象
         */
        void onCloseClick(View v, Upgrade upgrade);
    }

}
