/*
 * Prompts for HTTP authentication credentials for one host and realm and passes the user's answer
 * to the WebView's HttpAuthHandler. The constructor inflates the form, fills in any username or
 * password it was given, and builds a dialog titled with the host and realm. show() then displays
 * it with the keyboard raised. Proceed reads both fields, stores them in the WebView's credential
 * store under that host and realm, and calls proceed. Cancel, or dismissing the dialog, calls
 * cancel, so the handler gets an answer on either path.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.shiguang.browser.R;

public class HttpAuthDialog implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    private WebView webView;
    private HttpAuthHandler authHandler;
    private String host;
    private String realm;
    private String username;
    private String password;

    /**
     * Set only by show(), so it is null until the dialog has been displayed.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private View dialogView;

    public HttpAuthDialog(
            WebView webView,
            HttpAuthHandler authHandler,
            String host, String realm,
            String username, String password) {
        this.webView = webView;
        this.authHandler = authHandler;
        this.host = host;
        this.realm = realm;
        this.username = username;
        this.password = password;

        // The view is inflated without a parent because the AlertDialog attaches it later through
        // setView.
        LayoutInflater factory = LayoutInflater.from(this.webView.getContext());
        dialogView = factory.inflate(R.layout.http_authentication_dialog, null);

        // fill in the view, if needed
        if (this.username != null) {
            EditText usernameEdit = (EditText) dialogView.findViewById(R.id.username_edit);
            usernameEdit.setText(this.username);
        }
        if (this.password != null) {
            EditText passwordEdit = (EditText) dialogView.findViewById(R.id.password_edit);
            passwordEdit.setText(this.password);
        }
        dialogBuilder = new AlertDialog.Builder(this.webView.getContext());
        // The localized title template gets host as its first format argument and realm as its
        // second.
        dialogBuilder.setTitle(String.format(
                this.webView.getContext().getString(R.string.HttpAuthenticationDialog_DialogTitle), host, realm));
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.Commons_Proceed, this);
        dialogBuilder.setNegativeButton(R.string.Commons_Cancel, this);
        dialogBuilder.setOnCancelListener(this);
    }

    public void show() {
        dialog = dialogBuilder.show();
        // The soft input mode can only be set on the window that show() creates. Turning off
        // cancel-on-touch-outside means a stray tap cannot cancel the login.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);

        // bring up the keyboard so that user can input immediately
        dialogView.findViewById(R.id.username_edit).requestFocus();
    }

    public void onCancel(DialogInterface dialog) {
        authHandler.cancel();
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // The fields are read exactly as typed, so an empty field reaches the handler as an
            // empty string, not as null.
            String username = ((EditText) dialogView.findViewById(R.id.username_edit)).getText().toString();
            String password = ((EditText) dialogView.findViewById(R.id.password_edit)).getText().toString();

            // Add the username and password to the WebView database.
            webView.setHttpAuthUsernamePassword(this.host, this.realm, username, password);
            // Proceed with the authorization.
            authHandler.proceed(username, password);
        }
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            authHandler.cancel();
        }
    }
}
