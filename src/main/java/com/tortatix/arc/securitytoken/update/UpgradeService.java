/*
 * Runs update work in the background for UpgradeManager. isIntentAccepted screens every intent
 * first: a stop action ends the service and is rejected, while check and download actions store
 * the receiver for later results. A check asks SecurityTokenApi for update info, and onUpgrade
 * saves the answer or falls back to the saved one before reporting. A download streams the APK
 * into app-private storage while hashing it, and a Timer reports progress every second. The length
 * and the MD5 then decide between RESULT_APK_READY and ERROR_DOWNLOAD.
 */
package com.tortatix.arc.securitytoken.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.util.DownloadGuard;
import com.tortatix.arc.securitytoken.util.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级更新服务，包含搜索升级、下载新apk
 */
public class UpgradeService extends ConcurrentIntentService  implements SecurityTokenApi.UpgradeListener {

    /**
     * 回调的结果客户端，在 Intent 里传送
     */
    private ResultClient resultClient;

    /**
     * Running byte count, written by the download loop and read by the Timer task on the Timer's
     * own thread.
     */
    private int downloadedBytes = 0;

    /**
     * Cancelled and set to null when a download ends or the service finishes, because a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer = new Timer();

    public UpgradeService() {
        super("UpgradeManager", false);
    }

    @Override
    protected boolean isIntentAccepted(Intent intent) {
        // A missing action reads as 0 and is accepted; onHandleIntent then logs it as unsupported
        // and finishes the service.
        switch (intent.getIntExtra(UpgradeManager.KEY_ACTION, 0)) {
            case UpgradeManager.ACTION_STOP:
                finishService();
                return false;

            case UpgradeManager.ACTION_CHECK:
            case UpgradeManager.ACTION_DOWNLOAD:
                // Each check or download intent replaces the receiver, so results go to whichever
                // manager sent the latest one.
                resultClient = intent.getParcelableExtra(UpgradeManager.KEY_RECEIVER);
                break;

            default:
                break;
        }

        return true;
    }

    private void requestUpgradeInfo() {
        SecurityTokenApi.getInstance(getApplicationContext()).checkSoftUpdate(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getIntExtra(UpgradeManager.KEY_ACTION, 0)) {
            case UpgradeManager.ACTION_DOWNLOAD: {
                Bundle result = new Bundle();
                try {
                    // Paired with stop in the finally block, so the guard is released on both
                    // success and failure.
                    DownloadGuard.getInstance(this).start(false);
                    if (downloadFile(intent.getStringExtra(UpgradeManager.KEY_URL), result)) {
                        sendResult(UpgradeManager.RESULT_APK_READY, result);
                    } else {
                        // An incomplete download becomes an IOException, so it shares the error
                        // report with network and file failures.
                        throw new IOException("apk download incomplete");
                    }
                } catch (IOException e) {
                    result.putInt(UpgradeManager.KEY_ERROR, UpgradeManager.ERROR_DOWNLOAD);
                    sendResult(UpgradeManager.RESULT_ERROR, result);
                    e.printStackTrace();
                } finally {
                    DownloadGuard.getInstance(this).stop();
                    // The download path always ends the service; the check path leaves that to a
                    // later stop action.
                    finishService();
                }
                break;
            }

            case UpgradeManager.ACTION_CHECK: {
                requestUpgradeInfo();
                break;
            }

            default:
                Log.e(TAG, "Unsupported action");
                finishService();
                break;
        }
    }

    private void finishService() {
        cancelAll();

        // 关掉计时器
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        stopSelf();
    }

    /**
     * 向Activity 发经回调通知
     *
     * @param resultCode 返回的通知码
     * @param data       返回的携带数据通知
     */
    private void sendResult(final int resultCode, final Bundle data) {
        if (resultClient != null) {
            resultClient.dispatchResult(resultCode, data);
        }
    }

    /**
     * 下载apk文件，并将下载信息通知到resultClient
     *
     * @return success
     * @throws IOException
     */
    private boolean downloadFile(String downloadUrl, final Bundle result)
            throws IOException {
        boolean downloaded = false;
        URL url = new URL(downloadUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        // Only the connect phase has a 60-second limit; reads use the connection's default.
        con.setConnectTimeout(60 * 1000);
        con.connect();
        // Any status other than 200 returns false, which the caller reports as ERROR_DOWNLOAD.
        if (con.getResponseCode() == 200) {
            long totalBytes = -1;
            InputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = con.getInputStream();
                // This is -1 when the server sends no length; the byte count can then never equal
                // it, so such a download is reported as incomplete.
                totalBytes = con.getContentLength();

                String apkPath = getFilesDir() + "/" + StoragePaths.getApkName();
                // Writes to the same file that apkPath names, since openFileOutput stores under
                // getFilesDir; MODE_PRIVATE replaces any existing file.
                out = new BufferedOutputStream(openFileOutput(StoragePaths.getApkName(), Context.MODE_PRIVATE));

                result.putString(UpgradeManager.KEY_APK_PATH, apkPath);

                byte data[] = new byte[8192];
                int bytesRead;
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }

                result.putInt(UpgradeManager.KEY_TOTAL, (int) totalBytes);

                //起条计时器，每隔1秒，启动通知一次
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The same Bundle later goes out with RESULT_APK_READY, so that result
                        // also carries KEY_TOTAL and the last KEY_READ.
                        result.putInt(UpgradeManager.KEY_READ, downloadedBytes);
                        sendResult(UpgradeManager.RESULT_PROGRESS, result);
                    }
                }, 0, 1000);
                // Stops at end of stream or when the thread is interrupted; an interrupted
                // download ends short and counts as incomplete.
                while (!Thread.interrupted() &&
                        (bytesRead = in.read(data)) != -1) {
                    out.write(data, 0, bytesRead);
                    digest.update(data, 0, bytesRead);
                    downloadedBytes += bytesRead;
                }
                // Example: a Content-Length of 5000000 with 5000000 bytes read goes on to the
                // checksum test, while 4999000 bytes leave downloaded false.
                if (downloadedBytes == totalBytes) {
                    if (!matchesExpectedMd5(downloadUrl, digest.digest())) {
                        throw new IOException("apk checksum mismatch");
                    }
                    downloaded = true;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }

                // 关掉计时器
                if (timer != null){
                    timer.cancel();
                    timer = null;
                }
                con.disconnect();
            }
        } else {
            con.disconnect();
        }
        return downloaded;
    }

    private boolean matchesExpectedMd5(String downloadUrl, byte[] actual) {
        Upgrade upgrade = UpgradeStore.load(this);
        // Accepts without comparing when nothing is saved, when the saved APK URL differs from
        // this download, or when no MD5 is stored.
        if (upgrade == null || !downloadUrl.equals(upgrade.getApkUrl())
                || upgrade.getMd5() == null || upgrade.getMd5().trim().isEmpty()) {
            return true;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : actual) {
            // Each byte becomes two lowercase hex digits, e.g. -1 masks to 0xff and gives "ff";
            // the expected value is trimmed and compared ignoring case.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(upgrade.getMd5().trim());
    }

    @Override
    public void onUpgrade(Upgrade upgrade) {
        // A null answer from the API falls back to whatever UpgradeStore.load returns.
        if (null != upgrade){
            // 保存升级信息
            UpgradeStore.save(this, upgrade);
        }else {
            // 读取已保存的升级信息
            upgrade = UpgradeStore.load(this);
        }

        Bundle data = new Bundle();
        data.putParcelable(UpgradeManager.KEY_UPGRADE, upgrade);
        try {
            if (null != upgrade) {
                sendResult(UpgradeManager.RESULT_UPGRADE_INFO, data);
            } else {
                data.putInt(UpgradeManager.KEY_ERROR, UpgradeManager.ERROR_CHECK_FAILED);
                sendResult(UpgradeManager.RESULT_ERROR, data);
            }
        } catch (Exception e) {
            data.putInt(UpgradeManager.KEY_ERROR, UpgradeManager.ERROR_CHECK_FAILED);
            sendResult(UpgradeManager.RESULT_ERROR, data);
            e.printStackTrace();
            // The service is finished here only when sending failed; on the normal path it keeps
            // running.
            finishService();
        }
    }
}
