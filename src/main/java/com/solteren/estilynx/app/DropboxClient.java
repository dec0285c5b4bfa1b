/*
 * Wraps the Dropbox SDK for backups: the one-argument constructor serves only the OAuth start and
 * token read, and the token is then passed to the two-argument constructor, which builds the
 * DbxClientV2 for upload, download, delete, listing and revoke. Every remote call prefixes "/" to
 * the given path. An InvalidAccessTokenException sets authFailed before it is rethrown, so the
 * caller can tell an expired login from other failures.
 */
package com.solteren.estilynx.app;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dropbox access for the backup screen. Paths are given without the leading "/".
 * The calls other than startAuthentication, getAccessToken and logout are synchronous and run on
 * the backup task's worker thread.
 */
public class DropboxClient {

	private final Context context;
	/**
	 * Null when no token was given; the file calls need a client built with a token, and logout
	 * skips the revoke when there is none.
	 */
	private final DbxClientV2 client;

	/** The transport for the Dropbox requests; null keeps the SDK's default. */
	public static HttpRequestor httpRequestor = null;

	/** Set when a call was refused because the access token is no longer valid. */
	public boolean authFailed = false;

	/** A client for the authentication only, before a token exists. */
	public DropboxClient(Context context) {
		this(context, null);
	}

	public DropboxClient(Context context, String accessToken) {
		this.context = context;
		if (accessToken == null) {
			this.client = null;
		} else {
			DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("Estilynx");
			if (httpRequestor != null) {
				builder.withHttpRequestor(httpRequestor);
			}
			DbxRequestConfig config = builder.build();
			this.client = new DbxClientV2(config, accessToken);
		}
	}

	public void startAuthentication(String appKey) {
		Auth.startOAuth2Authentication(context, appKey);
	}

	/** Null while the authentication has not finished. */
	public String getAccessToken() {
		return Auth.getOAuth2Token();
	}

	public boolean upload(String localPath, String remotePath) throws Exception {
		// try-with-resources closes the stream on failure too; any failure throws, so the method
		// never returns false.
		try (InputStream in = new FileInputStream(localPath)) {
			// OVERWRITE replaces a file already at that path.
			client.files().uploadBuilder("/" + remotePath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
			return true;
		} catch (InvalidAccessTokenException e) {
			authFailed = true;
			throw e;
		}
	}

	public boolean download(String remotePath, String localPath) throws Exception {
		// Opening the output creates or empties the local file before anything is downloaded.
		try (OutputStream out = new FileOutputStream(localPath)) {
			client.files().download("/" + remotePath).download(out);
			return true;
		} catch (InvalidAccessTokenException e) {
			authFailed = true;
			throw e;
		}
	}

	public boolean delete(String remotePath) throws Exception {
		try {
			client.files().deleteV2("/" + remotePath);
			return true;
		} catch (InvalidAccessTokenException e) {
			authFailed = true;
			throw e;
		}
	}

	/** The names of the ".zip" files in the folder, without ".zip"; empty while the folder does not exist. */
	public List<String> listFiles(String folder) throws Exception {
		List<String> names = new ArrayList<>();
		try {
			ListFolderResult result = client.files().listFolder("/" + folder);
			// Results come in pages: while getHasMore is true, listFolderContinue with the cursor
			// fetches the next page.
			while (true) {
				for (Metadata entry : result.getEntries()) {
					String name = entry.getName();
					if (name.endsWith(".zip")) {
						// Only names ending in ".zip", case as written, are kept; "backup.zip"
						// becomes "backup".
						names.add(name.substring(0, name.length() - 4));
					}
				}
				if (!result.getHasMore()) {
					break;
				}
				result = client.files().listFolderContinue(result.getCursor());
			}
		} catch (ListFolderErrorException e) {
			// A not-found path gives the empty list; every other folder error is rethrown.
			if (!(e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())) {
				throw e;
			}
		} catch (InvalidAccessTokenException e) {
			authFailed = true;
			throw e;
		}
		return names;
	}

	/** Revokes the token. */
	public void logout() throws Exception {
		if (client != null) {
			client.auth().tokenRevoke();
		}
	}
}
