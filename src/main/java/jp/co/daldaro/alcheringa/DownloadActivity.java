/*
 * Keeps the app from moving on to UnityPlayerActivity until a large expansion data file exists in
 * external storage, and downloads that file when it is missing. onCreate first asks for write
 * access to external storage. Once access is granted, checkData either opens the next screen or
 * asks the user whether to download. startDownload runs a DownloadTask into a ".tmp" file, passing
 * that file's current length so the download can continue from there. When the task finishes, the
 * file's size and the task's checksum are compared with the constants here, and the file is
 * renamed to its final name. Failed checks and network errors offer a retry. Declining a dialog or
 * cancelling the download finishes the activity.
 */
package jp.co.daldaro.alcheringa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import jp.co.daldaro.android.alcheringa.UnityPlayerActivity;

public class DownloadActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the result of
     * requestPermissions().
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    //-----
    // パラメータ（オプション）
    //-----
    static final boolean DEBUG = false;

    //-----
    // パッチファイル指定
    //-----
    static final int OBB_VER = 11;
    /**
     * Compared with DownloadTask.m_checkSum after a successful download; any mismatch deletes the
     * temp file.
     */
    static final long OBB_CRC = 4207692962L; // Extension File Checksum
    /**
     * Expected byte length of the finished temp file, checked before the checksum.
     */
    static final long OBB_SIZE = 587790042L; // OBBファイルのサイズ

    // ログ出力（無効）
    static void TRACE(String format, Object... args) {
    }

    // 例外ログ出力（無効）
    static void STACK(final Exception e) {
    }

    /**
     * Deletes every entry in a directory whose name is not among filesToKeep, and does nothing if
     * the path is missing or is not a directory. Subdirectories that are not empty survive,
     * because File.delete only removes empty ones.
     */
    static void removeFiles(File path, String... filesToKeep) {
        if (!path.exists()) {
            return;
        }
        if (!path.isDirectory()) {
            return;
        }
        // Names are compared exactly, so keeping "main.12.p.obb.tmp" still deletes
        // "main.11.p.obb".
        for (String file : path.list()) {
            if (!containsFile(file, filesToKeep)) {
                new File(path, file).delete();
            }
        }
    }

    /**
     * Linear, case-sensitive search for an exact name. An empty array always gives false, so
     * removeFiles with no names clears the whole directory.
     */
    static boolean containsFile(String file, String[] files) {
        for (int i = 0; i < files.length; i++) {
            if (file.equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    // 画面構築
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else runs until the permission flow reaches checkData.
        checkPermission();
    }

    private void checkData() {
        // Only existence is tested here. Size and checksum are verified before the rename, so a
        // file with the final name has normally passed them.
        if (isDataExists()) {
            // データ存在する
            startNextActivity(); // 次画面へ遷移
        } else {
            // データ存在しない→ダウンロード案内
            showDownloadMessage();
        }
    }

    private void showDownloadMessage() {
        // The dialog cannot be cancelled, so the user must choose: yes downloads, no closes the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle("ダウンロードの確認")
                .setMessage("データのダウンロードを開始します。\nよろしいですか？\n\nデータ容量：約 567 MB（Wi-Fi 推奨）")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(); // ダウンロード開始
                    }
                })
                .setNegativeButton(android.R.string.no, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // 終了
                    }
                })
                .create().show();
    }

    // URLを取得
    String getURL() {
        // The "obb.url" system property, if set, overrides the built-in base URL.
        return System.getProperty("obb.url", "https://obb-downloads.example/android/obb/");
    }

    // URLに付加する追加の情報を取得
    @SuppressLint("DefaultLocale")
    String getParams(long Size) {
        // OBBダウンロード用URLのパラメータを作成
        // pn=<Packege名> vc=<VersionCode> ofs=<位置からDL>
        try {
            // vc is OBB_VER, not the installed versionCode used in getFilename. For example,
            // package "p" gives "pn=p&vc=11", or "pn=p&vc=11&ofs=1024" when 1024 bytes already
            // exist.
            String params = String.format("pn=%s&vc=%d", getPackageName(), OBB_VER);
            if (Size > 0) {
                params += String.format("&ofs=%d", Size);
            }
            return params;
        } catch (Exception e) {
            STACK(e);
        }
        return "";
    }

    // OBBファイルのパスを取得
    String getFilename() {
        // /sdcard/Android/obb/{パッケージ名}/main.{バージョン番号}.{パッケージ名}.obb の形式でファイルを作成します
        try {
            String pkgName = getPackageName();
            // The file name follows the installed versionCode. For example, version 12 of package
            // p gives ".../Android/obb/p/main.12.p.obb". On any exception the method returns "",
            // and getTempFilename then yields just ".tmp".
            int version = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            return Environment.getExternalStorageDirectory() + "/Android/obb/" + pkgName + "/main." + version + "." + pkgName + ".obb";
        } catch (Exception e) {
            STACK(e);
        }
        return "";
    }

    // OBBファイルのパスを取得（ダウンロード中に使う仮ファイル名）
    String getTempFilename() {
        // /sdcard/Android/obb/{パッケージ名}/main.{バージョン番号}.{パッケージ名}.obb.tmp の形式でファイルを作成します
        return getFilename() + ".tmp";
    }

    // OBBファイルがすでにあるかどうかを確認
    boolean isDataExists() {
        String strFilename = getFilename();
        TRACE("isDataExists: filename='%s'", strFilename);
        File objFile = new File(strFilename);
        if (objFile.exists()) {
            return true;
        }
        return false;
    }

    // ダウンロード開始
    void startDownload() {
        // 作業ファイル名の取得
        final String filename = getTempFilename();

        // 作業ディレクトリ内にファイルがある場合は削除（仮ファイル以外を残さない）
        File path = new File(filename);
        // Clears the obb directory, for example an older version's file, while keeping the partial
        // temp file so its length can serve as the resume point.
        removeFiles(path.getParentFile(), path.getName());

        // 途中からの続きを設定
        long Size = path.length();

        // ダウンロード開始
        DownloadTask dlTask = new DownloadTask(DownloadActivity.this, new DownloadTask.Callback() {
            @Override
            public void onFinished(DownloadTask self, int resultCode) {
                // Result codes other than these three do nothing and leave the screen as it is.
                switch (resultCode) {
                    // A result code other than these three does nothing and leaves the screen as
                    // it is.
                    case DownloadTask.RESULT_OK:
                        // 正常終了した場合
                        File file = new File(filename);

                        // ファイルサイズのチェック
                        if (file.length() != OBB_SIZE) {
                            // データ異常
                            file.delete();
                            // The size is checked first; a wrong length deletes the file, so a
                            // retry starts from zero.
                            retryBox("データチェックエラーです。\nリトライしますか？");
                            return;
                        }

                        // チェックサムのチェック
                        // ※書庫整合性のチェックは行わない
                        if (self.m_checkSum != OBB_CRC) {
                            // データ異常
                            file.delete();
                            retryBox("データチェックエラーです。\nリトライしますか？");
                            return;
                        }

                        // ダウンロード完了　ファイル名を変更
                        file.renameTo(new File(getFilename()));
                        // The rename must happen before this, because the next launch's
                        // isDataExists looks only for the final name.
                        startNextActivity(); // 次画面へ遷移
                        break;

                    // The temp file is kept, so a retry continues from its current length.
                    case DownloadTask.RESULT_ERROR:
                        // 通信エラー → リトライ
                        retryBox("通信エラーが発生しました。\nリトライしますか？");
                        break;

                    case DownloadTask.RESULT_CANCEL:
                        // キャンセルされた場合
                        finish();
                        break;
                }
            }
        }, Size, true);

        String url = getURL();
        String params = getParams(Size);
        TRACE("startDownload: url='%s' params='%s'", url, params);
        // The arguments go in the order URL, target path, query parameters. Size was passed to the
        // constructor as well as encoded as ofs.
        dlTask.execute(url, filename, params);
    }

    // メッセージ出力支援
    void msgBox(String title, String msg, OnClickListener listener, String posiButton, String negaButton, String neutButton, int iconId) {

        // Every button gets the same listener, which tells them apart by its "which" argument. A
        // null label leaves that button out, and iconId 0 means no icon.
        Builder dialog = new AlertDialog.Builder(this);

        if (title != null) {
            dialog.setTitle(title);
        }

        dialog.setMessage(msg);

        if (iconId != 0) {
            dialog.setIcon(iconId);
        }

        if (posiButton != null) {
            dialog.setPositiveButton(posiButton, listener);
        }

        if (negaButton != null) {
            dialog.setNegativeButton(negaButton, listener);
        }

        if (neutButton != null) {
            dialog.setNeutralButton(neutButton, listener);
        }

        dialog.setCancelable(false);
        dialog.show();
    }

    // リトライ確認ダイアログのボタン処理
    DialogInterface.OnClickListener getClickListenerForRetryAuth() {

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button restarts the download; any other button ends the
                // activity.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // リトライ
                        TRACE("retry");
                        startDownload();
                        break;

                    default:
                        // キャンセル
                        finish();
                        break;
                }
            }
        };
    }

    // リトライ確認メッセージ
    void retryBox(String msg) {
        // A yes/no dialog with no title, neutral button or icon, wired to the retry listener.
        msgBox(null, msg, getClickListenerForRetryAuth(), "はい", "いいえ", null, 0);
    }

    void startNextActivity() {
        try {
            // finish() follows startActivity so that going back does not return here. If an
            // exception is thrown, it is swallowed and this screen stays open.
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            STACK(e);
        }
    }

    // パーミッション
    private void checkPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale returns true after an earlier denial, so the
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRequestPermissionRationale();
            } else {
                requestPermissions();
            }
        } else {
            // パーミッションが許可済み
            checkData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // パーミッションが許可された
                    checkData();
                } else {
                    // パーミッションが許可されなかった
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showRequestPermissionRationale();
                    } else {
                        // The OK button of this dialog also calls requestPermissions, just like
                        // the rationale dialog.
                        showRequestPermissionNever();
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void showRequestPermissionRationale() {
        new AlertDialog.Builder(this)
                .setTitle("アプリの権限")
                .setMessage("このアプリは、外部ストレージにデータを保存するための許可が必要です。")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .create().show();
    }

    private void showRequestPermissionNever() {
        new AlertDialog.Builder(this)
                .setTitle("アプリの権限")
                .setMessage("このアプリは、外部ストレージにデータを保存するための許可が必要です。\n許可するには、設定＞アプリ情報＞アプリの権限をチェックしてください。")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .create().show();
    }

    private void requestPermissions() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 sends the answer to the matching case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
