/*
 * Shows one modal dialog for a page's JavaScript alert, confirm or prompt and settles the
 * WebView's pending result from the user's choice. The static show entry builds a JsDialog whose
 * constructor creates and displays the dialog at once. The constructor registers that same
 * instance as the click and cancel listener, so the object lives on through those callbacks. mode
 * picks the variant: 0 alert, 1 confirm, 2 prompt. Modes 0 and 1 settle jsResult, mode 2 settles
 * promptResult, and the result that goes unused is passed in as null.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.shiguang.browser.R;

public class JsDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
    private int mode;
    private JsResult jsResult;
    private JsPromptResult promptResult;
    /**
     * Set only in mode 2 and kept so onClick can read the prompt's EditText when OK is pressed.
     */
    private View promptView;

    private JsDialog(int mode, Context context, String content, JsResult jsresult, String defaultValue, JsPromptResult promptResult)
    {
        this.mode = mode;
        this.jsResult = jsresult;
        this.promptResult = promptResult;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Commons_JavaScriptDialog);
        switch (this.mode)
        {
            case 0:
                builder.setMessage(content);
                builder.setPositiveButton(android.R.string.ok, this);
                // With cancelable false, Back does not close an alert, so OK is the only way to
                // settle jsResult.
                builder.setCancelable(false);
                break;
            case 1:
                builder.setMessage(content);
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setNegativeButton(android.R.string.cancel, this);
                // Back on a confirm fires onCancel, which cancels jsResult.
                builder.setOnCancelListener(this);
                break;
            case 2:
                promptView = LayoutInflater.from(context).inflate(R.layout.javascript_prompt_dialog, null);
                TextView message = (TextView) promptView.findViewById(R.id.JavaScriptPromptMessage);
                message.setText(content);
                EditText input = (EditText) promptView.findViewById(R.id.JavaScriptPromptInput);
                // Seeds the input with the page's default value; the user's edited text is read
                // back in onClick.
                input.setText(defaultValue);
                builder.setView(promptView);
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setNegativeButton(android.R.string.cancel, this);
                builder.setOnCancelListener(this);
        }
        AlertDialog dialog = builder.create();
        // Touching outside never dismisses, so each dialog ends through a button or, for confirm
        // and prompt, through Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void show(int mode, Context context, String content, JsResult jsresult, String defaultValue, JsPromptResult promptResult)
    {
        // The instance is not kept here; the dialog holds it as its listener until a button or
        // cancel settles the result.
        new JsDialog(mode, context, content, jsresult, defaultValue, promptResult);
    }

    public void onCancel(DialogInterface dialog)
    {
        // Only confirms and prompts register this listener; an alert cannot be cancelled.
        if (mode == 2)
        {
            // In prompt mode jsResult is null, so the prompt's own result is the one cancelled.
            promptResult.cancel();
        } else
        {
            jsResult.cancel();
        }
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch (mode)
        {
            case 0:
                jsResult.confirm();
                break;
            case 1:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    jsResult.confirm();
                }
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    jsResult.cancel();
                }
                break;
            case 2:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    EditText input = (EditText) promptView.findViewById(R.id.JavaScriptPromptInput);
                    // Passes the text as it stands when OK is tapped, which may differ from the
                    // default value given at construction.
                    promptResult.confirm(input.getText().toString());
                }
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    promptResult.cancel();
                }
                break;
        }
    }
}
