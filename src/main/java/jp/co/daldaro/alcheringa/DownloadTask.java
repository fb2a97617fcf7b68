/*
 * Downloads a URL to a local file on a background thread while a horizontal progress dialog runs
 * on the main thread, then reports a result code through Callback. doInBackground calls
 * downloadFile, which opens the HTTP connection, optionally sends a POST body, and passes the 200
 * response to readStream to copy into the file and publish progress. m_contentLength, m_totalSize
 * and m_checkSum are written during the download and read afterwards by onPostExecute and the
 * caller. A positive offset opens the file for appending and is added to the displayed progress.
 */
package jp.co.daldaro.alcheringa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

//===========================================================================
// 非同期タスク処理
//===========================================================================
public class DownloadTask extends AsyncTask<String, Integer, Long> {
  /**
   * Result codes handed to Callback.onFinished: OK after a complete download, ERROR when the byte
   * count differs from Content-Length, CANCEL after cancel().
   */
  final static int RESULT_OK = 1;
  final static int RESULT_ERROR = 2;
  final static int RESULT_CANCEL = 3;
  final static boolean DEBUG = false;
  static void TRACE(String format, Object... args) { DownloadActivity.TRACE(format, args); }
  static void STACK(Exception e) { DownloadActivity.STACK(e); }
  /**
   * Reads the file in 8 KB blocks and returns its CRC-32, which is never negative, so -1 marks an
   * open or read failure.
   */
  static long crc32(String path) {
    long ret = -1;
    try {
      CRC32 crc = new CRC32();
      InputStream istream = new BufferedInputStream(new FileInputStream(path));
      try {
        byte[] buf = new byte[8192];
        for(;;) {
          int len = istream.read(buf);
          if( len <= 0 ) {
            break;
          }
          crc.update(buf, 0, len);
        }
      } finally {
        istream.close();
      }
      ret = crc.getValue();
      TRACE("crc32: value=%d", ret);
    } catch( Exception e ) {
      STACK(e);
    }
    return ret;
  }
  //-----------------------------------------------------------------------
  // 親から通知するコールバック
  //-----------------------------------------------------------------------
  interface Callback {
    /**
     * Called on the main thread, once from either onPostExecute or onCancelled.
     */
    void onFinished(DownloadTask task, int err);
  }
  private Activity m_activity;
  private Callback m_cb;
  ProgressDialog m_progressDialog;
  /**
   * Stays -1 until a 200 response stores Content-Length, which is itself -1 when the header is
   * absent, so onPostExecute then reports ERROR.
   */
  long m_contentLength;
  long m_offset;
  long m_checkSum;
  long m_totalSize;

  //-----------------------------------------------------------------------
  // コンストラクタ
  //-----------------------------------------------------------------------
  public DownloadTask(Activity activity, Callback cb, long offset, boolean checkSum) {
    m_activity = activity;
    m_cb = cb;
    m_contentLength = -1;
    m_offset =  offset;
    // 0 means a checksum is wanted and not yet computed, -1 means none; doInBackground replaces 0
    // with the CRC or with -1 on failure.
    m_checkSum = checkSum ? 0 : -1;
    m_totalSize = 0;
    m_progressDialog = null;
  }
  //-----------------------------------------------------------------------
  // 処理を実行する前にメインスレッド側で呼ばれる
  //-----------------------------------------------------------------------
  @Override
  protected void onPreExecute() {
    m_progressDialog = new ProgressDialog(m_activity);
    m_progressDialog.setMessage("サーバーに接続しています...");
    m_progressDialog.setIndeterminate(false);
    m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    m_progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int button) {
                        dialog.cancel();
                        // cancel(true) makes isCancelled() true, which the loops in readStream and
                        // doInBackground check to stop early.
                        DownloadTask.this.cancel(true);
                      }
                    });
    // The back key cannot close the dialog, so the Cancel button is the only way to abort from it.
    m_progressDialog.setCancelable(false);
    m_progressDialog.show();
  }
  //-----------------------------------------------------------------------
  // 実際のダウンロード処理：バックグラウンド扱い
  //-----------------------------------------------------------------------
  @Override
  protected Long doInBackground(String... params) {
    // The parameters are read as URL, destination path, optional POST body and optional content
    // type; the switch picks on the array's total length.
    for( int offset=0; offset<params.length; offset+=4 ) {
      try {
        switch( params.length ) {
        case 2:
          m_totalSize += downloadFile(new URL(params[offset+0]), new File(params[offset+1]), null, null);
          break;
        case 3:
          m_totalSize += downloadFile(new URL(params[offset+0]), new File(params[offset+1]), params[offset+2], null);
          break;
        case 4:
          m_totalSize += downloadFile(new URL(params[offset+0]), new File(params[offset+1]), params[offset+2], params[offset+3]);
          break;
        }
        // 全量を受信できたらチェックサムを計算する
        if( m_totalSize == m_contentLength && m_checkSum == 0 ) {
          m_checkSum = crc32(params[offset+1]);
        }
      } catch( Exception e ) {
        STACK(e);
      }
      if( isCancelled() ) {
        break;
      }
    }
    return m_totalSize;
  }
  //-----------------------------------------------------------------------
  // プログレス更新通知：メインスレッド扱い
  //-----------------------------------------------------------------------
  @Override
  protected void onProgressUpdate(Integer... progress) {
    // progress[0] is bytes received and progress[1] the response length, both shifted by m_offset
    // and shown in KB: offset 2048, received 1024 and length 4096 give 3 of 6 KB.
    float total = (progress[0] + m_offset) / 1024.0f;
    float clen = (progress[1] + m_offset) / 1024.0f;
    // Progress is still 0 until the first update reaches 1 KB, so the message, format and maximum
    // are set before that.
    if( m_progressDialog.getProgress() == 0 ) {
      m_progressDialog.setMessage("データをダウンロードしています...");
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
        // setProgressNumberFormat exists only from API 11 onward.
        m_progressDialog.setProgressNumberFormat("%1d/%2d KB");
      }
      m_progressDialog.setMax((int)clen);
    }
    m_progressDialog.setProgress((int)total);
  }
  //-----------------------------------------------------------------------
  // 処理終了通知：メインスレッド扱い
  //-----------------------------------------------------------------------
  @Override
  protected void onPostExecute(Long result) {
    TRACE("onPostExecute: m_totalSize=%d m_contentLength=%d", m_totalSize, m_contentLength);
    if( m_progressDialog != null ) {
      m_progressDialog.dismiss();
      m_progressDialog = null;
    }
    // Only an exact match between bytes read and Content-Length counts as success.
    m_cb.onFinished(this, (m_totalSize == m_contentLength) ? RESULT_OK : RESULT_ERROR);
  }
  //-----------------------------------------------------------------------
  // キャンセルされた：メインスレッド扱い
  //-----------------------------------------------------------------------
  @Override
  protected void onCancelled() {
    TRACE("onCancelled:");
    m_cb.onFinished(this, RESULT_CANCEL);
  }
  //-----------------------------------------------------------------------
  // ファイル取得 :  バックグラウンド扱い
  //-----------------------------------------------------------------------
  int downloadFile(URL url, File dst, String post, String ctype) {
    int result = 0;
    HttpURLConnection urlConn = null;
    try {
      urlConn = (HttpURLConnection)url.openConnection();
      TRACE("getDoInput='%s' getDoOutput='%s'",
        urlConn.getDoInput() ? "true" : "false",
        urlConn.getDoOutput() ? "true" : "false"
      );
      //POST
      if( post != null ) {
        // The body is written before getResponseCode sends the request and reads the reply.
        urlConn.setRequestMethod( "POST" );
        urlConn.setRequestProperty("Content-Type", ctype == null ? "application/x-www-form-urlencoded; charset=UTF-8" : ctype);
        urlConn.setDoOutput( true );
        DataOutputStream outputStream = new DataOutputStream(urlConn.getOutputStream());
        outputStream.writeBytes(post);
        outputStream.close();
      }
      TRACE("getHeaderFields='%s'",
        urlConn.getHeaderFields() != null ? urlConn.getHeaderFields().toString() : "null"
      );
      // Any status other than 200 leaves the file untouched and returns 0 bytes.
      if( urlConn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
        m_contentLength = urlConn.getContentLength();
        dst.getParentFile().mkdirs();
        // Append mode is used when m_offset > 0, so new bytes follow the existing file content.
        result = readStream(
          new BufferedInputStream(urlConn.getInputStream()),
          new FileOutputStream(dst, m_offset > 0)
        );
      }
    } catch( Exception e ) {
      STACK(e);
    } finally {
      urlConn.disconnect();
    }
    return result;
  }
  //-----------------------------------------------------------------------
  // ファイル受信 :  バックグラウンド扱い
  //-----------------------------------------------------------------------
  int readStream(InputStream src, OutputStream dst) {
    int result = 0;
    byte[] buf = new byte[8192];
    int percent = 0;
    try {
      try {
        for(;;) {
          int len = src.read(buf);
          if( len == -1 ) {
            break;
          }
          dst.write(buf, 0, len);
          result += len;
          // Progress is published only when the whole percentage rises: with length 819200, the
          // first 8192 bytes reach 1% and trigger an update.
          int _percent = (int)(result / (float)m_contentLength * 100);
          if( percent < _percent ) {
            percent = _percent;
            TRACE("readStream: percent=%d%%", percent);
            publishProgress(result, (int)m_contentLength);
          }
          if( isCancelled() ) {
            break;
          }
        }
      } catch( Exception e ){
        STACK(e);
      } finally {
        // Both streams are closed even after a read or write error, and the bytes written so far
        // are still returned.
        src.close();
        dst.close();
      }
    } catch( Exception e ) {
      STACK(e);
    }
    return result;
  }
}
