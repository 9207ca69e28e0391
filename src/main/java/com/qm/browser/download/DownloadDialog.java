/*
 * Lets the user confirm or rename a download before it is queued. onCreate reads the URL, headers,
 * MIME type and size from the intent extras. It then derives a suggested file name from the
 * Content-Disposition header or the URL, decodes it, strips any folder part and shows it in an
 * editable field. OK hands the edited name to DownloadManager, which either treats it as a
 * duplicate or adds a new download. OK, Cancel and onDestroy all set scheduling unpaused.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qm.browser.main.BrowserApp;
import com.shiguang.browser.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class DownloadDialog extends Activity {
    private String url = "";
    private String userAgent = "";
    private String contentDisposition = "";
    private String mimetype = "";
    private String referer = "";
    private long contentLength = 0;
    private Context context;

    /**
     * 判断字符串是否为GB2312编码的字符串
     */
    public static boolean isGB2312(String str) {
        Charset charset = Charset.forName("GB2312");
        CharsetEncoder encoder = charset.newEncoder();
        // A string counts as GB2312 only when the encoder can map every one of its characters, so
        // plain ASCII names pass as well.
        if (encoder.canEncode(str)){
            return true;

        }else{

            return false;

        }
    }

    /**
     * Keeps only the text after the last forward or back slash, so "a/b\\c.txt" gives "c.txt". A
     * name with no separator is returned unchanged, and null stays null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return sep >= 0 ? name.substring(sep + 1) : name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        context = this;
        setContentView(R.layout.download_dialog);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            userAgent = bundle.getString("userAgent");
            contentDisposition = bundle.getString("contentDisposition");
            mimetype = bundle.getString("mimetype");
            contentLength = bundle.getLong("contentLength");
            referer = bundle.getString("referer");

            final EditText fileNameEdit = (EditText) findViewById(R.id.dl_diglog_setfilename);
            String filename;
            // Parses the header by hand, taking the text after "attachment;" and then after
            // "filename=". A quoted value runs up to the next quote, while an unquoted one keeps
            // everything to the end of the header. Example: attachment; filename="a b.zip"; size=5
            // gives a b.zip.
            if (contentDisposition != null && contentDisposition.contains("attachment;")) {
                int start = contentDisposition.indexOf("attachment;") + "attachment;".length();
                String str = contentDisposition.substring(start);
                if (str.contains("filename=")) {
                    int fileNameStart = str.indexOf("filename=") + "filename=".length();
                    filename = str.substring(fileNameStart);
                    if (filename.startsWith("\"")) {
                        filename = filename.substring(1);
                        if (filename.contains("\"")) {
                            int fileNameEnd = filename.indexOf("\"");
                            filename = filename.substring(0, fileNameEnd);
                        }
                    }
                } else {
                    filename = null;
                }
            } else {
                filename = null;
            }
            if (filename == null && url.contains("type=browser_griditem_download")) {
                int filenameStart = url.lastIndexOf("/") + 1;
                filename = url.substring(filenameStart);
                if (filename.contains("&")) {
                    int filenameEnd = filename.indexOf("&");
                    filename = filename.substring(0, filenameEnd);
                }
            }
            if (filename == null) {
                int filenameStart = url.lastIndexOf("/") + 1;
                filename = url.substring(filenameStart);
                if (filename.contains("?")) {
                    int filenameEnd = filename.indexOf("?");
                    filename = filename.substring(0, filenameEnd);
                }
            }

            // The undecoded name is kept so the GB2312 retry works from the original percent
            // escapes rather than from the first decode's output.
            String rawFilename = filename;
            // The default decode is tried first. If its result has characters GB2312 cannot
            // encode, the raw text is decoded again as GB2312; if that charset is missing, the
            // first result is kept. A name that does not decode (a '%' without two hex digits)
            // is kept as it is.
            try {
                filename = URLDecoder.decode(filename);
            } catch (IllegalArgumentException e) {
                // kept undecoded
            }
            if(filename != null && !filename.equals("") && !isGB2312(filename)) {
                try {
                    filename = URLDecoder.decode(rawFilename, "GB2312");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // Also removes any folder part produced by decoding an escaped slash such as %2F.
            filename = baseName(filename);

            // An image name gets ".jpg" appended unless it ends in an extension of 3 or 4
            // characters, that is, the distance from the last dot to the end is 4 or 5. So "a.png"
            // and "a.jpeg" stay as they are, while "a.gz" and "photo" both gain ".jpg".
            if (mimetype.startsWith("image/")) {
                int dotIndex = filename.lastIndexOf(".");
                if (dotIndex < 0) {
                    filename += ".jpg";
                } else if ((filename.length() - filename.lastIndexOf(".") > 5)
                        || (filename.length() - filename.lastIndexOf(".") < 4)) {
                    filename += ".jpg";
                }
            }

            fileNameEdit.setText(filename);

            Button nOkButton = (Button) findViewById(R.id.dl_diglog_ok);
            Button nCancelButton = (Button) findViewById(R.id.dl_diglog_cancel);

            nOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String editFileName = fileNameEdit.getText().toString();
                    // The name is taken as the user left it in the field. A new download is added
                    // only when handleDuplicate returns false.
                    boolean duplicated = DownloadManager.getInstance().handleDuplicate(
                            editFileName, url, userAgent, contentDisposition, mimetype,
                            contentLength, referer);
                    if (!duplicated) {
                        DownloadManager.getInstance().addDownload(
                                url, userAgent, contentDisposition, mimetype, editFileName,
                                contentLength, 0, 0, referer);
                    }
                    // finish only schedules the close, so the unpause call that follows still runs
                    // within this click.
                    finish();
                    DownloadManager.getInstance().setSchedulingPaused(false);
                }
            });

            nCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    DownloadManager.getInstance().setSchedulingPaused(false);
                }
            });
        }

    }

    /**
     * Unpausing here as well covers closing the dialog by Back or when no extras arrived, in which
     * case no button listeners were ever attached.
     */
    @Override
    protected void onDestroy()
    {
        DownloadManager.getInstance().setSchedulingPaused(false);
        super.onDestroy();
    }

}
