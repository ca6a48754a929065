/*
 * Fetches a zipped offline map and unpacks it in two stages inside one AsyncTask. doInBackground
 * first streams the server's answer into iran.zip. It then scans the archive for the first entry
 * whose name ends in .map and streams that entry into iran.map. Both stages go through copy, which
 * publishes (stage, percent) pairs that onProgressUpdate shows on the bar and the status text;
 * stage 0 is the download and stage 1 the extraction. onPostExecute closes the screen on success
 * or shows the error text, and the receiver registered in onCreate can also close it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.db.AppState;
import base.BaseActivity;

/**
 * Downloads the offline map, iran.zip from the tracking server, into the app's files folder and
 * unpacks its iran.map beside it (IranAvl/iran.zip and IranAvl/iran.map), where the offline map
 * screens read it. Shows the progress, closes when the map is in place and reports a failure.
 */
public class OfflineMapDownload extends BaseActivity {
    public ProgressBar progressBar;
    public TextView statusText;

    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_download);
        AppState.registerFinishReceiver(this, finishReceiver);
        progressBar = findViewById(R.id.pbOfflineMapDownload);
        statusText = findViewById(R.id.tvOfflineMapDownload);
        new DownloadTask().execute();
    }

    /** Copies the stream into the file and publishes the share done of the given length. */
    private static void copy(InputStream in, File file, long length, DownloadTask task, int stage) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            // The loop ends when read returns 0 or -1, and each chunk is written before the count
            // grows.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // The percent is computed in long arithmetic, so large files cannot overflow:
                // 3,276,800 of 6,553,600 bytes gives 50. An unknown length (-1) publishes nothing
                // for that stage, and the bar keeps its last value.
                if (length > 0)
                    task.progress(stage, (int) (done * 100 / length));
            }
        }
    }

    public class DownloadTask extends AsyncTask<Void, Integer, String> {

        /**
         * Bridges the static copy to publishProgress, which is protected on AsyncTask and so
         * cannot be called from the outer class.
         */
        void progress(int stage, int percent) {
            publishProgress(stage, percent);
        }

        @Override
        public String doInBackground(Void... params) {
            File folder = new File(getFilesDir(), "IranAvl");
            File zipFile = new File(folder, "iran.zip");
            File mapFile = new File(folder, "iran.map");
            try {
                // If the folder already exists nothing changes here. Any earlier iran.zip or
                // iran.map is then overwritten by FileOutputStream.
                folder.mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(AppState.apiBaseUrl + AppState.offlineMapsUrl).openConnection();
                try {
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    // Any status other than 200, including a redirect, ends the run with "HTTP
                    // <code>" as the error.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    copy(connection.getInputStream(), zipFile, connection.getContentLength(), this, 0);
                } finally {
                    // The connection is closed once the zip file is written or the transfer fails.
                    // The archive is read back from the file afterwards, not from the network.
                    connection.disconnect();
                }
                try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry entry;
                    // The empty loop skips entries until one ends with .map. The stream is then
                    // positioned at that entry's data, so copy reads that entry only.
                    while ((entry = zip.getNextEntry()) != null && !entry.getName().endsWith(".map")) {
                    }
                    if (entry == null)
                        throw new IOException("iran.map");
                    // getSize is -1 when the entry header does not record the size; the extraction
                    // then runs without showing a percent.
                    copy(zip, mapFile, entry.getSize(), this, 1);
                }
                return null;
            } catch (Exception e) {
                // Any failure removes both files, so the map screens never find a half-written
                // map. A null message still becomes the text "null", so onPostExecute treats the
                // run as failed.
                zipFile.delete();
                mapFile.delete();
                return String.valueOf(e.getMessage());
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is the stage, 0 for the download and 1 for the extraction, and values[1]
            // is the percent.
            progressBar.setProgress(values[1]);
            statusText.setText((values[0] == 0 ? "در حال بارگزاری نقشه آفلاین: " : "در حال استخراج نقشه آفلاین: ") + values[1] + "%");
        }

        @Override
        public void onPostExecute(String error) {
            if (error == null) {
                Toast.makeText(OfflineMapDownload.this, "نقشه آفلاین با موفقیت بارگزاری شد", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                statusText.setText("خطا در بارگزاری نقشه آفلاین: " + error);
                Toast.makeText(OfflineMapDownload.this, "خطا در بارگزاری نقشه آفلاین", Toast.LENGTH_LONG).show();
            }
        }
    }
}
