/*
 * Fetches a numbered notice over HTTP on a background thread and shows it in a dialog.
 * fetchInformationIfDue allows at most one request per four hours and runs the task; fetchText
 * parses the response and fills the title, button label and link fields that onPostExecute then
 * reads on the UI thread. An AsyncTask runs only once, so each fetch needs a new instance.
 */
package com.solteren.estilynx.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class InformationFetcher extends AsyncTask<URL, Void, String> {

	private String title = "";
	private String negativeLabel = "";
	private String linkUrl = "";

	/**
	 * お知らせファイルを読み込む。
	 * 1行目: お知らせ番号 2行目: ボタン名 3行目: リンク先 4行目: タイトル 5行目以降: 本文
	 */
	public String fetchText(URL url) {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			// Non-200 responses leave the body empty, so null is returned and no dialog appears.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				String encoding = conn.getContentEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				InputStreamReader inReader = new InputStreamReader(in, encoding);
				BufferedReader bufReader = new BufferedReader(inReader);
				String line = null;
				int idx = 0;
				while ((line = bufReader.readLine()) != null) {
					// Comment lines are skipped before counting, so they do not shift the header
					// positions.
					if(StringHelper.left(line,1).equals("#"))continue;
					if(StringHelper.left(line,2).equals("//"))continue;

					idx++;

					if(idx==1){
						// 既に表示済みのお知らせなら読み込みを終える
						int infoCount = StringHelper.parseInt(line);
						try {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppActivity.getInstance());
							int lastInfoCount = pref.getInt("informationCount", 0);
							// Only a number above the saved one is kept and read further;
							// otherwise the loop stops with no body and no dialog follows.
							// Example: saved 3, file 4 is read and 4 saved; a later fetch of 4
							// stops here.
							if(infoCount>lastInfoCount){
								pref.edit().putInt("informationCount", infoCount).apply();
							}
							else {
								break;
							}
						} catch (Exception e) {
						}
						continue;
					}
					if(idx==2){
						this.negativeLabel=line;
						continue;
					}
					if(idx==3) {
						this.linkUrl=line;
						continue;
					}
					if(idx==4){
						//ダイアログタイトル
						this.title=line;
						continue;
					}
					// Lines from the fifth on form the body, each ending in a newline.
					sb.append(line + "\n");
				}
				bufReader.close();
				inReader.close();
				in.close();
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (!sb.toString().equals("")) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * ウェブサイトから文字列を取得するタスク
	 */
	@Override
	protected String doInBackground(URL... params) {
		return fetchText(params[0]);
	}


	public void fetchInformationIfDue(){
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppActivity.getInstance());
			long oldMillis = pref.getLong("informationTime",0L);
			long now = System.currentTimeMillis();
			long hours = StringHelper.abs((now - oldMillis)/DateUtils.HOUR_IN_MILLIS);
			// The timestamp is saved before the request, so even a failed fetch waits again.
			// Integer division truncates: 3 h 59 min gives 3, skipped.
			if(oldMillis==0L||hours>=4) {
				pref.edit().putLong("informationTime", now).apply();
				// A system property can override the notice address.
				String urlPath = System.getProperty("estilynx.infoUrl", "https://app-info.example/release/" + "estilynx_a_free_info.txt");
				final URL url = new URL(urlPath);
				this.execute(url);
			}
		}
		catch(Exception ignored) {
		}
	}

	/**
	 * 取得した文字列をダイアログで表示する
	 */
	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.equals("")) {
			return;
		}
		if(title.equals("")){
			title = "インフォメーション";
		}
		AlertDialog.Builder alertDlg = MessageHelper.createAlertBuilder(AppActivity.getInstance(),
				title,
				result, -1);
		alertDlg.setCancelable(false);
		alertDlg.setPositiveButton(
				"閉じる",
				null);
		// The link button appears only when the file gave a label; errors opening the link are
		// ignored.
		if(!negativeLabel.equals("")){
			alertDlg.setNegativeButton(
					negativeLabel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(linkUrl));
								AppActivity.getInstance().startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
		}
		alertDlg.show();
	}

}
