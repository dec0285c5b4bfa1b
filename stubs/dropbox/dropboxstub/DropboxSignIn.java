/*
 * Approval is instant with no user step, and the uid is always "1" rather than the signed-in
 * account's own id.
 */
package dropboxstub;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

/**
 * Stand-in for the Dropbox app (or browser) sign-in that the Dropbox SDK's AuthActivity hands the
 * user to. The sign-in service is not rebuilt here: this approves the request for the account of
 * the local service and hands the new token back as the SDK's AuthActivity does when the sign-in
 * returns (AuthActivity.result), so Auth.getOAuth2Token() then gives it to the app.
 */
public class DropboxSignIn {

    /** The user signs in and allows the app access. */
    public static void approve(LocalDropbox service) {
        Intent result = new Intent();
        result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
        result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, service.issueToken());
        result.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = result;
    }
}
