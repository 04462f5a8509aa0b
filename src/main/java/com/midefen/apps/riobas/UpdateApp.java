/*
 * Checks for, or downloads and starts installing, a newer build of the app. The constructor runs
 * doInBackground on a new thread and then posts onPostExecute to the UI thread, so the fields
 * haynew, file_date, url_date and apk pass results between the two threads. In query mode the
 * server's Last-Modified time for the remote file is compared with the installed APK's file time,
 * and a newer one shows a toast and a button. Otherwise the remote file is saved to the external
 * cache, and it goes to the system installer only if its package name and signatures match the
 * running app.
 */
package com.midefen.apps.riobas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

public class UpdateApp {
	private final Context context;
	/**
	 * True only compares dates; false downloads and installs.
	 */
	private final Boolean queryonly;

	private File apk;

	boolean haynew = false;
	/**
	 * Both times are epoch milliseconds; 0 means unknown, so a failed server query never reports
	 * an update.
	 */
	private long file_date;
	private long url_date;
	/**
	 * 30,000 ms, used for both connect and read timeouts.
	 */
	private static final int timeout = 1000*30;
	String file;

	UpdateApp(Activity activity, Context context, Boolean queryonly, String remoteFile) {
		this.queryonly = queryonly;
		this.context = context;
		this.file = remoteFile;

		//noinspection ResultOfMethodCallIgnored
		Objects.requireNonNull(context.getExternalCacheDir()).mkdirs();
		// The cache directory is created first so the download can be written there; in query mode
		// apk stays null.
		if (!queryonly) this.apk = new File(context.getExternalCacheDir(), "riobas.apk"); // prepara local da pasta Downloads falso

		new Thread(() -> {
			doInBackground();
			activity.runOnUiThread(this::onPostExecute);
		}).start();
	}

	public void onPostExecute() {
		if (!haynew) return;
		if (queryonly) {
			Toast.makeText(context, "Atualiza\u00e7\u00e3o dispon\u00edvel", Toast.LENGTH_LONG).show();
			BusMap.buttona.setVisibility(View.VISIBLE);
		} else {
			// A failed download can leave no file, so nothing is launched.
			if (apk == null || !apk.exists()) return;
			if (!apk.isFile()) return;
			// A package with another name or signing set is deleted and never offered for install.
			if (!sameSigner(apk)) {
				//noinspection ResultOfMethodCallIgnored
				apk.delete();
				return;
			}
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
			else uri = Uri.fromFile(apk);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //add this flag
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean sameSigner(File f) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo mine = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo other = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
			// An unreadable archive or missing signatures count as a mismatch.
			if (other == null || other.signatures == null || mine.signatures == null || mine.signatures.length == 0) return false;
			// Arrays.equals needs every signature to match in the same order.
			return context.getPackageName().equals(other.packageName) && Arrays.equals(mine.signatures, other.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void doInBackground() {
		// The name is appended straight to the stored base URL, so the base needs its trailing
		// slash.
		String url = context.getSharedPreferences("riobas", Context.MODE_PRIVATE).getString("update_url", "https://updates.example/") + file;
		if (queryonly) {
			getfiledata(); // recupera data deste .apk
			geturldata(url);
			// For example, a server time of 1,700,000,000,000 against an APK time of
			// 1,690,000,000,000 sets haynew.
			if (url_date > file_date) haynew = true;
		} else {
			getfile(url, apk);
			// This is set even if the download failed; onPostExecute then finds no usable file.
			haynew = true;
		}
	}

	private void geturldata(String spec){
		url_date = 0;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(spec).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// A non-200 reply, or a reply without a Last-Modified header, leaves url_date at 0.
			if (connection.getResponseCode()==HttpURLConnection.HTTP_OK) url_date = connection.getLastModified();
			connection.disconnect();
		} catch (IOException e) {e.printStackTrace();}
	}

	private void getfiledata() {
		ApplicationInfo appInfo;
		try {
			// The ApplicationInfoFlags overload exists only from API 33, one level above S_V2.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

			} else {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
			}

			File f = new File(appInfo.sourceDir);
			file_date = f.lastModified();

		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
	}

	private static void getfile(String spec, File file){
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(spec).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// The output file is opened before the connection, so a connection failure leaves an
			// empty file.
			try (FileOutputStream fileOS = new FileOutputStream(file); InputStream inputstream = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				int bufferLength; //used to store a temporary size of the buffer
				while ((bufferLength = inputstream.read(buffer)) != -1) {
					fileOS.write(buffer, 0, bufferLength); //Write new file
				}
			}
			//Close the connection after doing task
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any file of 100 bytes or less, such as that empty file, is treated as a failed download
		// and removed.
		if (file.exists() && file.length() <= 100) file.delete();
	}
}
