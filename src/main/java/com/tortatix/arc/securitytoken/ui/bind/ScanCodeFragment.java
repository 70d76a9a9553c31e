/*
 * Shows a full-screen camera preview, decodes QR codes with the ZXing capture classes, and sends a
 * login QR code on to the account selection page. Scanning setup depends on the camera permission:
 * requestCameraPermission creates the SurfaceView and, once permission is granted, builds the
 * beep, light and inactivity helpers and a CameraManager. onResume repeats the camera part only
 * after that, using a non-null beepManager as the marker. initCamera opens the camera either at
 * once, when the surface already exists, or later from surfaceCreated. The CaptureActivityHandler
 * it creates reports results to handleDecode, and onPause tears the handler and camera down again.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.sourceforge.zbar.android.CameraTest.ViewfinderView;
import com.google.zxing.Result;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.camera.CameraManager;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.permission.PermissionManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 扫描二维码界面
 */
public class ScanCodeFragment extends BaseSystemFragment implements SurfaceHolder.Callback, OnClickListener,
		CaptureActivityHandler.CaptureCallback
{
	private static final String logTag = "FragmentScanCode";

	private TextView moreHelpTextView;
	/**
	 * Returned to the host by getSysExtras; set from token storage when the view is created and
	 * from the account table when the page is shown again.
	 */
	private boolean hasBindAccount = false;
	
	/**
	 * The SurfaceView is inserted here at index 0, so it is drawn behind the container's other
	 * children.
	 */
	private ViewGroup container;
	private SurfaceView surfaceView;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; decides whether the camera opens at once
	 * or waits for the surface callback.
	 */
	private boolean hasSurface = false;

	private CameraManager cameraManager;
	/**
	 * Stays null until camera permission is granted; onResume, onPause and onDestroy treat that
	 * null as a sign that scanning was never set up.
	 */
	private BeepManager beepManager;
	private AmbientLightManager ambientLightManager;
	private InactivityTimer inactivityTimer;
	/**
	 * Created by initCamera after the camera opens and cleared in onResume and onPause, so it is
	 * null whenever no decoding is running.
	 */
	private CaptureActivityHandler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_scan_code, container, false);
		moreHelpTextView = (TextView) view.findViewById(R.id.moreHelpOfUseTextView);
		moreHelpTextView.setOnClickListener(this);

		// Seeded from token storage here, while onHiddenChanged later recomputes it from the
		// stored accounts instead.
		hasBindAccount = TokenStorage.hasToken(getActivity());
		
		viewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinderView);
		this.container = (ViewGroup) view.findViewById(R.id.container);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The SurfaceView is created at the start of requestCameraPermission, so it exists from
		// here on even if the permission is refused.
		requestCameraPermission();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Before permission is granted the helpers do not exist, so no camera work happens.
		if (beepManager == null){
			return;
		}
		
		// onPause closed the previous manager's driver, so a new manager is built and handed to
		// the viewfinder.
		cameraManager = new CameraManager(getActivity().getApplicationContext());

		viewfinderView.setCameraManager(cameraManager);

		// Cleared so that initCamera creates a new handler bound to the new camera manager.
		handler = null;

		// Locks the activity to the orientation the screen has right now, as computed by
		// getDisplayOrientation.
		getActivity().setRequestedOrientation(getDisplayOrientation());

		beepManager.updatePrefs();
		ambientLightManager.start(cameraManager);
		inactivityTimer.onResume();

        // Without the camera permission the helpers still start, but the camera is not opened.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
		if (hasSurface){
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceView.getHolder());

		} else{
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceView.getHolder().addCallback(this);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (!hidden)
		{
			// A null or empty account list makes hasBindAccount false.
			AccountDao accountDao = new AccountDao(getActivity());
			List<Account> list = accountDao.queryAll();
			
			hasBindAccount = list != null && list.size() > 0;
			// Calls the lifecycle method directly, so being shown again restarts the camera the
			// same way a resume does.
			onResume();
		}
		else
		{
			// Hiding brings no onPause either, so the camera and decoding are stopped here.
			onPause();
		}
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * Asks the host ActivityMain for the camera permission and, once it is granted, performs the
	 * scanning setup that onResume later repeats.
	 */
	void requestCameraPermission()
	{
		surfaceView = new SurfaceView(getActivity());
		
		String header = "扫描二维码功能将使用到以下权限，请在后续的弹框中授权";
        String footer = "以下权限未授权，请重新授权";
        String footerPermanentlyDenied = "权限获取失败，如果您希望使用扫描二维码功能，请到“设置”中打开以下权限";

        LinkedHashMap<String, String> permissionMap = new LinkedHashMap<String, String>();
        // The LinkedHashMap keeps the insertion order, and it maps each permission to its label
        // text.
        permissionMap.put(Manifest.permission.CAMERA, "相机");

        ((ActivityMain) getActivity()).requestPermissionsWithRationale(1, new String[]{header, footer, footerPermanentlyDenied},
                permissionMap, new PermissionManager.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> grantedPermissions, List<String> deniedPermissions,
                                           List<String> permanentlyDeniedPermissions) {
                // A refusal leaves beepManager null, so later resumes and pauses skip all camera
                // work.
                if (!grantedPermissions.contains(Manifest.permission.CAMERA)) {
                    ToastManager.getInstance(getActivity()).showToast(R.string.cameraExceptionTips, Toast.LENGTH_LONG);
                } else {
					container.addView(surfaceView, 0, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					inactivityTimer = new InactivityTimer(getActivity());
					ambientLightManager = new AmbientLightManager(getActivity());
					beepManager = new BeepManager(getActivity());

					cameraManager = new CameraManager(getActivity().getApplicationContext());

					viewfinderView.setCameraManager(cameraManager);

					handler = null;

					getActivity().setRequestedOrientation(getDisplayOrientation());

					beepManager.updatePrefs();
					ambientLightManager.start(cameraManager);

					if (hasSurface) {
						// The activity was paused but not stopped, so the surface still
						// exists. Therefore
						// surfaceCreated() won't be called, so init the camera here.
						initCamera(surfaceView.getHolder());

					} else {
						// Install the callback and wait for surfaceCreated() to init the
						// camera.
						surfaceView.getHolder().addCallback(ScanCodeFragment.this);
					}
				}
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Decoding is stopped and the handler is dropped before the camera driver is closed below.
		if (handler != null){
			handler.quitSynchronously();
			handler = null;
		}
		if (beepManager == null){
			return;
		}
		inactivityTimer.onPause();
		ambientLightManager.stop();
		beepManager.close();
		cameraManager.closeDriver();
		// With no surface, the callback installed by onResume is still pending, so it is removed
		// here and cannot open the camera while the page is paused.
		if (!hasSurface){
			surfaceView.getHolder().removeCallback(this);
		}
	}

	@Override
	public void onDestroy()
	{
		// Null when permission was never granted.
		if (inactivityTimer != null){
		inactivityTimer.shutdown();
		}
		super.onDestroy();
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A null holder is only logged: hasSurface still becomes true, but the camera is not
		// opened.
		if (holder == null)
		{
			Log.e("token", "surfaceCreated gave us null surface!");
		}
		// If hasSurface is already true, a repeated callback does not open the camera a second
		// time.
		if (!hasSurface){
			hasSurface = true;
			if (holder != null){
				initCamera(holder);
			}
		}
	}

	/**
	 * 重绘取景框
	 */
	@Override
	public void drawViewfinder()
	{
		viewfinderView.drawViewfinder();
		
	}

	/**
	 * 返回相机管理对象
	 */
	@Override
	public CameraManager getCameraManager()
	{
		return cameraManager;
	}

	/**
	 * 返回解码消息处理对象
	 */
	@Override
	public CaptureActivityHandler getHandler()
	{
		return handler;
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Makes the next resume install the surface callback again instead of opening the camera
		// directly.
		hasSurface = false;
	}

	/**
	 * 返回取景框视图
	 */
	@Override
	public ViewfinderView getViewfinderView()
	{
		return viewfinderView;
	}

	/**
	 * 处理扫描结果
	 */
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode)
	{
		if (rawResult.getText() == null){
			return;
		}

		// Only content that parses and is a login code leaves this page; anything else shows a tip
		// and resumes scanning.
		QRCodeContent qrCodeContent = QRCodeContent.parse(rawResult.getText());
		if (qrCodeContent != null && qrCodeContent.isLoginQrCode()){
			reportQrCodeScanned();
			// 若扫描结果是动态口令的二维码，则将二维码数据传递到新界面
			Bundle bundle = new Bundle();
			// SelectAccountFragment reads this same key from its extras in onSysAction.
			bundle.putParcelable("key_qr_code_content", qrCodeContent);
			((AbstractActivitySys) getActivity()).replacePage(this, SelectAccountFragment.class, bundle);
		} else {
			ToastManager.getInstance(getActivity()).showToast(R.string.qrCodeNotValid);
			// Scanning resumes one second later through the handler's RESTART_PREVIEW message.
			restartPreviewDelayed(1000);
		}
	}

	private void restartPreviewDelayed(long delayMS)
	{
		handler.sendEmptyMessageDelayed(CaptureActivityHandler.RESTART_PREVIEW, delayMS);
	}

	private void reportQrCodeScanned()
	{
		// Notifies the server of the scan with a null callback, so no result is handled here.
		SecurityTokenApi.getInstance(getActivity()).scanQrCode(null);
	}

	private void initCamera(SurfaceHolder holder) throws RuntimeException
	{
		// Returns early when cameraManager.isOpen() reports true, which is logged as already open.
		if (cameraManager.isOpen()){
			Log.e(logTag, "isAlready open!");
			return;
		}
		try
		{
			cameraManager.openDriver(holder);
			// An existing handler is kept, so a new one is made only after onResume or onPause has
			// cleared it.
			if (handler == null){
				handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
			}
		} catch (IOException e)
		{
			// If openDriver throws, the handler is never created, and an IOException only prints
			// its stack trace.
			e.printStackTrace();
		} catch (RuntimeException e)
		{
			// Any runtime failure while opening the camera shows a tip asking the user to check
			// the camera permission.
			ToastManager.getInstance(getActivity()).showToast("无法打开照相机，请检查应用是否拥有照相权限");
		}
	}

	/**
	 * 根据当前屏幕旋转方向返回需锁定的屏幕方向
	 */
	private int getDisplayOrientation()
	{
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		int result = 0;
		// For example, landscape at ROTATION_270 returns reverse landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			switch (rotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
				result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			default:
				result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else{
			// In portrait, ROTATION_0 and ROTATION_270 give portrait, while ROTATION_90 and
			// ROTATION_180 fall through to reverse portrait.
			switch (rotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_270:
				result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		}
		return result;
	}

	@Override
	public void onSysAction(AbstractActivitySys activitySys, Bundle extras)
	{
		super.onSysAction(activitySys, extras);
		activitySys.setFooterVisible(false);
	}

	@Override
	public Bundle getSysExtras()
	{
		Bundle bundle = new Bundle();
		// Reports the latest hasBindAccount value under this key.
		bundle.putBoolean("key_is_has_bind_account", hasBindAccount);
		return bundle;
	}

	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.moreHelpOfUseTextView){
			showMoreHelpDialog();
		}
	}
	
	/**
	 * 更多帮助文档对话框
	 */
	private void showMoreHelpDialog()
	{
		// Disabled while the dialog is up so a second tap cannot open another; the dialog cannot
		// be cancelled, so only confirm enables the link again.
		moreHelpTextView.setEnabled(false);
		
		SecurityTokenDialog dialog = SecurityTokenDialog.newInstance(
				getString(R.string.helpOfUse), getString(R.string.detailMoreHelpOfUse),
				SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog);
		dialog.setCancelable(false);
		dialog.show(getActivity().getFragmentManager(), "MoreHelp");
		dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener()
		{
			
			@Override
			public void onCancel()
			{
				// nothing
			}
			
			@Override
			public void onConfirm()
			{
				moreHelpTextView.setEnabled(true);
			}
		});
	}

	
    /**
     * Unlike SelectAccountFragment, this page reports not ready, needs no token, and is modal and
     * full screen.
     */
    @Override
    public boolean isSysReady() {
        return false;
    }
    
    
    @Override
    public boolean isTokenRequired() {
        return false;
    }
    
    @Override
    public boolean isModal() {
        return true;
    }
    
    @Override
    public boolean isFullscreen() {
        return true;
    }
}
