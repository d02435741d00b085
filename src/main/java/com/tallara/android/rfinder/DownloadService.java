/*
 * Downloads the URL in the "url" extra on the IntentService worker thread into a fixed file at the
 * root of external storage, overwriting any earlier copy. Progress goes to the ResultReceiver in
 * the "receiver" extra as "progress" percentages under UPDATE_PROGRESS. A final 100 is sent only
 * when the copy finished without an IOException.
 */
package com.tallara.android.rfinder;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

  /**
   * Result code on every message sent to the receiver.
   */
  public static final int UPDATE_PROGRESS = 8344;

  public DownloadService() {

    super("DownloadService");
  }

  protected void onHandleIntent(Intent intent) {

    String urlToDownload = intent.getStringExtra("url");
    ResultReceiver receiver = (ResultReceiver)intent.getParcelableExtra("receiver");

    try {
      URL url = new URL(urlToDownload);
      URLConnection connection = url.openConnection();
      connection.connect();
      // this will be useful so that you can show a typical 0-100% progress bar
      int fileLength = connection.getContentLength();

      // download the file
      InputStream input = new BufferedInputStream(connection.getInputStream());
      OutputStream output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "BarcodeScanner-debug.apk"));

      byte data[] = new byte[1024];
      long total = 0;
      int count;
      // One progress message is sent per read, and only count bytes are written because the last
      // read may fill less than the 1024-byte buffer.
      while ((count = input.read(data)) != -1) {
        total += count;
        // publishing the progress....
        Bundle resultData = new Bundle();
        // Percent is computed in long arithmetic: 2048 of 10240 bytes gives 20.
        resultData.putInt("progress" ,(int) (total * 100 / fileLength));
        receiver.send(UPDATE_PROGRESS, resultData);
        output.write(data, 0, count);
      }

      output.flush();
      output.close();
      input.close();

    } catch (IOException e) {
      e.printStackTrace();
      // a failed download does not report 100%
      return;
    }
    Bundle resultData = new Bundle();
    resultData.putInt("progress" ,100);
    receiver.send(UPDATE_PROGRESS, resultData);
  }
}
