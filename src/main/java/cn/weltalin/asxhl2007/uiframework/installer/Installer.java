/*
 * Offers to download an APK, then install it, choosing one of three prompts from two flags. The
 * download prompt's positive button starts a worker thread that fetches the file over HTTP into a
 * cache directory on external storage. When the file is fully written, `downloaded` is set, so the
 * next `install()` shows the install prompt instead. A failed download posts the failure dialog to
 * the main thread. Each dialog is built lazily on first use and reused after that.
 */
package cn.weltalin.asxhl2007.uiframework.installer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** 游戏安装器
 *
 * @permission android.permission.INTERNET
 * @permission android.permission.WRITE_EXTERNAL_STORAGE
 *  */
public class Installer {
    /**
     * Set only after a 200 response body has been fully written, and never reset, so once true
     * every later `install()` goes straight to the install prompt.
     */
    private boolean downloaded = false;
    /**
     * True while `downloadSpotlight` runs on the worker thread, and read on the UI thread by
     * `install()`.
     */
    private boolean downloading = false;

    private Context context;
    private AlertDialog dialogDownload;
    private AlertDialog dialogInstall;
    private AlertDialog dialogDownloading;
    private AlertDialog dialogFailure;
    /**
     * The external storage path is read once, when the object is constructed.
     */
    private final String downloadPath = Environment
            .getExternalStorageDirectory().getPath() + "/download_cache";
    private final String downloadName;

    public Installer(final Context context, final String downloadName) {
        this.context = context;
        // The leading slash lets plain concatenation with `downloadPath` form the file path, e.g.
        // "game.apk" becomes ".../download_cache/game.apk".
        this.downloadName = "/" + downloadName;
    }

    /**
     * 安装服务器上的apk
     */
    public void install() {
        // `downloading` is checked first, so a repeated call during a download shows the wait
        // message rather than offering another download.
        if (downloading) {
            showDownloadingDialog();
        } else if (downloaded) {
            showInstallDialog();
        } else {
            showDownloadDialog();
        }
    }

    /**
     * Runs on the thread started from the download dialog, so it must not touch views directly;
     * the failure dialog is posted through a main-looper `Handler` instead.
     */
    private void downloadSpotlight() {
        downloading = true;
        final String url = "http://downloads.example/android/youxisudi_beta.apk";
        File file = new File(downloadPath);
        // `mkdir` creates only the last directory level, and its result is ignored.
        if (!file.exists()) {
            file.mkdir();
        }
        HttpGet get = new HttpGet(url);
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            // Any status other than 200 skips reading the body and leaves `downloaded` false,
            // which leads to the failure dialog.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Try-with-resources closes both streams even when a read or write throws; the
                // exception then reaches the outer catch, so `downloaded` stays false.
                try (InputStream is = response.getEntity().getContent();
                        FileOutputStream fos = new FileOutputStream(downloadPath
                                + downloadName)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int count = is.read(buffer);
                        if (count == -1) {// 最后一次读入-1，停止
                            break;
                        }
                        fos.write(buffer, 0, count);
                        // Sleeping 20 ms after each chunk of at most 1024 bytes limits throughput
                        // to roughly 50 KB per second.
                        Thread.sleep(20);
                    }
                }
                downloaded = true;
            }
        } catch (Exception e) {
        }
        // Cleared on both success and failure, so later `install()` calls do not keep showing the
        // waiting dialog.
        downloading = false;
        if (!downloaded) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialogFailure();
                }
            });
        }
    }

    private void showDownloadDialog() {
        if (dialogDownload == null) {
            dialogDownload = new AlertDialog.Builder(context).create();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts; the neutral cancel button matches no case and
                    // just lets the dialog close.
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            try {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        downloadSpotlight();
                                    }
                                }.start();
                            } catch (Exception e) {
                                Log.i("OF", e.getMessage());
                                Intent i = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://downloads.example/android/youxisudi_beta.apk"));
                                Installer.this.context.startActivity(i);
                            }
                            break;
                    }
                }
            };
            // The two-argument `setButton` assigns the positive button and `setButton3` the
            // neutral one, which the listener tells apart by `which`.
            dialogDownload.setButton("下载", listener);
            dialogDownload.setButton3("取消", listener);
            dialogDownload.setMessage("没有安装游戏速递，是否立即下载并安装?");
        }
        dialogDownload.show();
    }

    private void showInstallDialog() {
        if (dialogInstall == null) {
            dialogInstall = new AlertDialog.Builder(context).create();
            DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            installApk();
                            break;
                    }
                }
            };
            dialogInstall.setButton("安装", ocListener);
            dialogInstall.setButton3("取消", ocListener);
            dialogInstall.setMessage("现在安装游戏速递吗？");
        }
        dialogInstall.show();
    }

    private void showDownloadingDialog() {
        // Informational only: the empty listener means the button just closes the dialog.
        if (dialogDownloading == null) {
            dialogDownloading = new AlertDialog.Builder(context).create();
            DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            dialogDownloading.setButton("确定", ocListener);
            dialogDownloading.setMessage("正在下载，请稍候！");
        }
        dialogDownloading.show();
    }

    private void showDialogFailure() {
        // Shown after a failed download; like the waiting dialog, its button only closes it.
        if (dialogFailure == null) {
            dialogFailure = new AlertDialog.Builder(context).create();
            DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            dialogFailure.setButton("确定", ocListener);
            dialogFailure.setMessage("对不起，网络不可用或下载出错！");
        }
        dialogFailure.show();
    }

    private void installApk() {
        File file = new File(downloadPath + downloadName);
        Intent intent = new Intent();
        // NEW_TASK is needed because `context` may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(file), type);
        context.startActivity(intent);
    }
}
