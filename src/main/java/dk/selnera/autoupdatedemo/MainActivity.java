/*
 * Shows the installed version code and name, then fetches a JSON version document and reveals the
 * hidden update button when its "versionCode" is higher. Pressing update first checks the
 * install-unknown-apps and storage permissions; only when all are granted does a background task
 * download the APK into the external cache directory and hand it to the system package installer
 * through a FileProvider content URI. Network work runs off the main thread: a one-shot executor
 * handles the version check and an AsyncTask handles the download. Results return to the UI thread
 * through a main-looper Handler or runOnUiThread. pInfo is filled in onCreate and read later by
 * the version comparison, so the check must not start before it is set.
 */
package dk.selnera.autoupdatedemo;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code shared by the install-sources settings screen and the runtime permission
     * request; onActivityResult reacts only to this value.
     */
    private final static int REQUEST_APP_INSTALL = 1;
    private PackageInfo pInfo;

    /**
     * APK that installManagementApp downloads; updateVersion is the JSON document whose
     * "versionCode" getServerVersion compares with the installed one.
     */
    String updateUrl = "https://downloads.example/autoupdate/autoupdate.apk";
    String updateVersion = "https://downloads.example/autoupdate/version.json";

    private final static String TAG = "au";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button ub = findViewById(R.id.updateButton);
        // Hidden until a server check reports a newer versionCode.
        ub.setVisibility(View.GONE);

        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView t = findViewById(R.id.textView);
            t.setText("ver: " + pInfo.versionCode + " " + pInfo.versionName);
            // Started only after pInfo is set; if getPackageInfo throws, no check runs and pInfo
            // stays null.
            getServerVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void exitApp(View view) {
        finish();
    }

    public void updateApp(View view) {
        boolean ok = checkPermissions();
        if (ok) {
            Button ub = findViewById(R.id.updateButton);
            // Disabled so a second tap cannot start a parallel download; it is re-enabled only
            // when the download fails.
            ub.setEnabled(false);
            UpdateInBackgroundTask t = new UpdateInBackgroundTask();
            t.execute();
        }
    }

    private boolean checkPermissions() {
        // Initiate request for permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {

            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), REQUEST_APP_INSTALL);
            return false;
        }
        // Reached only once install permission is present. If READ is missing, both permissions
        // are requested; if only WRITE is missing, WRITE alone is requested; true only when both
        // are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_APP_INSTALL);
            return false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_APP_INSTALL);
            return false;
        } else {
            return true;
        }
    }

    // Handle permissions response.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on return from the settings screen opened by checkPermissions; the toast appears
        // whatever resultCode the user produced.
        if (requestCode == REQUEST_APP_INSTALL) {
            Log.d(TAG, "updated app");
            Toast.makeText(this, "updated app", Toast.LENGTH_SHORT).show();
        }
    }

    public void checkVersion(View view) {
        Log.d(TAG,"XXXXXXXXXXXXXXXXXXXX");
        getServerVersion();
    }

    private void getServerVersion() {
        // A new single-thread executor per call; shutdown below still lets the queued task finish
        // before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // One-element array lets the background lambda pass its result to the UI lambda, because
        // captured locals must be effectively final; it stays null if the request throws.
        String[] response = new String[1];
        executor.execute(() -> {
            //Background work here
            try {
                URL url = new URL(updateVersion);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream instream = con.getInputStream();
                response[0] = convertStreamToString(instream);
                instream.close();
                con.disconnect();
                Log.e("country", response[0]);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("country", "DDDDDDDDDDDDDDDDDDDD");
            }
            // Posted even after an exception, so the UI step always runs and returns early on a
            // null response.
            handler.post(() -> {
                //UI Thread work here
                if (response[0] == null) {
                    // nothing was read from the server
                    return;
                }
                try {
                    JSONObject sjo = new JSONObject(response[0]);
                    // Example: installed 18 and server {"versionCode":19} shows the button; a
                    // server value of 18 or lower gives the "Newest version running" toast. A
                    // missing key or malformed JSON throws JSONException, which is printed and
                    // nothing is shown.
                    if(pInfo.versionCode < sjo.getInt("versionCode")) {
                        Log.d(TAG,"new version available");
                        Toast.makeText(this,"new version available for download", Toast.LENGTH_SHORT).show();
                        Button ub = findViewById(R.id.updateButton);
                        ub.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG,"newest already running");
                        Toast.makeText(this,"Newest version running", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("country", "FFFFFFFFFFFFFFFF");
            });
        });
        executor.shutdown();
    }

    private String convertStreamToString(java.io.InputStream is) {
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token; an empty stream yields "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        String data = s.hasNext() ? s.next() : "";
        // Adds a line break after every comma, so {"a":1,"b":2} is logged as two lines.
        return data.replace(",", ",\n");
    }

    private boolean installManagementApp()
    {
        String cachePath = "";
        try {
            // Creates a new uniquely named file in the external cache on every call; the suffix
            // has no dot, so names end in "apk" directly.
            File temp = File.createTempFile("autoupdateapp", "apk", getExternalCacheDir());
            temp.setWritable(true);
            // try-with-resources closes both streams before the path is used, so the file is
            // complete before the installer reads it.
            try (FileOutputStream out = new FileOutputStream(temp);
                 InputStream in = new URL(updateUrl)
                    .openStream()) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            cachePath = temp.getPath();
            Log.d(TAG, cachePath);
        }
        catch (IOException e) {
            Log.e(TAG, "EEEEEEEEEEEEEEERRRRRRRRRRRRR");
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
            // false makes the background task show "update failed" and re-enable the button.
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(cachePath);
        // The authority must equal the one the FileProvider is registered under, and the file must
        // lie in a path its paths resource exposes, or getUriForFile throws
        // IllegalArgumentException.
        Uri downloaded_apk = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        intent.setDataAndType(downloaded_apk, "application/vnd.android.package-archive");
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            this.grantUriPermission(getApplicationContext().getPackageName() + ".provider", downloaded_apk, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The grant flags give the installer read and write access to the content URI; NEW_TASK
        // starts it in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(intent);

        Log.e(TAG, "launched installer");

        // true only means the installer was launched, not that installation succeeded.
        return true;
    }

    /**
     * Runs the download and install launch off the main thread; failure handling is posted with
     * runOnUiThread because views may be touched only on the UI thread.
     */
    private class UpdateInBackgroundTask extends AsyncTask<Void, String, Void> {
        @Override
        public Void doInBackground(Void... nothing) {
            if (!installManagementApp()) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "update failed", Toast.LENGTH_SHORT).show();
                    Button ub = findViewById(R.id.updateButton);
                    ub.setEnabled(true);
                });
            }
            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {
        }

        @Override
        public void onCancelled(Void nothing) {
        }
    }

    public void test2(View view) {
        // Opens MainActivity2 through an explicit component, bypassing intent resolution.
        final Intent intent = new Intent(Intent.ACTION_MAIN);

        final ComponentName cn = new ComponentName("dk.selnera.autoupdatedemo", "dk.selnera.autoupdatedemo.MainActivity2");
        intent.setComponent(cn);

        startActivity(intent);
    }
}
