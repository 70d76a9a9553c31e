/*
 * Shows an about screen. When the view is created, it injects the annotated views, fills the
 * version line from the installed package's version name and routes taps on the contact rows
 * through one click handler. A tap on the QQ group row copies the group number to the clipboard
 * and shows a toast. A tap on the Weibo row opens the page URL in whatever app handles a view
 * intent. When the system activity hands control to this page, its footer is hidden.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;

public class AboutUsFragment extends BaseSystemFragment implements View.OnClickListener {

	/**
	 * 软件版本号
	 */
	@ViewInject(value=R.id.aboutUsAppVersion)
	private TextView appVersionText;
	
	/**
	 * QQ群
	 */
	@ViewInject(value=R.id.qqGroupLayout)
	private LinearLayout qqGroupLayout;
	
	/**
	 * 官方微信
	 */
	@ViewInject(value=R.id.weixinLayout)
	private LinearLayout weixinLayout;
	
	/**
	 * 官方微博
	 */
	@ViewInject(value=R.id.weiboLayout)
	private LinearLayout weiboLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_us, null);
		// Injection has to run after inflation and before initViews, because initViews
		// dereferences the injected fields at once.
		ViewInjector.injectView(this, view);
		initViews();
		return view;
	}
	
	private void initViews() {
		// If the package lookup throws, the version text keeps whatever the layout set, and the
		// click listeners below are still attached.
		try {
			String pkgName = getActivity().getPackageName();
			PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(pkgName, 0);
			
			// The version name is the single format argument, so a versionName of "1.2" fills the
			// placeholder with "1.2".
			appVersionText.setText(getString(R.string.aboutUsAppVersionFormat, pkgInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		qqGroupLayout.setOnClickListener(this);
		weixinLayout.setOnClickListener(this);
		weiboLayout.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Each row is told apart by its view id, and any id without a case falls to default and
		// does nothing.
		switch (v.getId()) {
		case R.id.qqGroupLayout:
			copyQqGroupNumber();
			break;
		case R.id.weiboLayout:
			openWeiboPage();
			break;
		default:
			break;
		}
	}
	
	private void copyQqGroupNumber() {
		String qqGroupNum = getString(R.string.officalQqGroupNumber);
		// The clipboard API depends on the SDK level. Before Honeycomb only the text-only
		// android.text.ClipboardManager exists; from Honeycomb on, a labelled ClipData is set as
		// the primary clip.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(qqGroupNum);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("qqGroup", qqGroupNum);
			clipboard.setPrimaryClip(clip);
		}
		// The toast follows the copy in both branches.
		ToastManager.getInstance(getActivity()).showToast(R.string.qqGroupNumberCopySuccess);
	}
	
	private void openWeiboPage() {
		String url = getString(R.string.officalWeiboPageUrl);
		// ACTION_VIEW on the parsed URL lets the system choose the handling app; startActivity
		// throws ActivityNotFoundException when no app can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		startActivity(intent);
	}
	
	@Override
	public void onSysAction(AbstractActivitySys mainActivity, Bundle extras) {
		super.onSysAction(mainActivity, extras);
		// Runs each time the system activity shows this page and hides the host's footer.
		mainActivity.setFooterVisible(false);
	}

}
