/*
 * Ties each tab's WebView to the TabManager and, when not on Wi-Fi, sends .jpg, .jpeg and .png
 * requests through a remote image proxy at the configured quality. Page start and finish events go
 * to the controller; on finish the tab's URL is saved and video detection is set up again. Form
 * resubmission, HTTP authentication and SSL errors become dialogs. shouldInterceptRequest checks
 * ImageCache according to the WebView's cache mode. fetchImage makes the proxy request, hands
 * successful image bodies to ImageProxyHandler to be saved on its worker thread, and falls back to
 * default loading whenever it produces no response.
 */
package com.qm.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qm.browser.config.AppConfig;
import com.qm.browser.videourl.UrlFilter;
import com.qm.browser.main.ImageCache;
import com.qm.browser.main.ResponseInfo;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.PlaceholderUtils;
import com.shiguang.browser.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TabWebViewClient extends WebViewClient {

    /**
     * Receives page lifecycle events and decides how external schemes and mail links are handled.
     */
    private TabManager controller;

    /**
     * The context is accepted but not kept; views and resources come from the WebView passed to
     * each callback.
     */
    @SuppressWarnings("unused")
    public TabWebViewClient(Context context, TabManager controller) {
        this.controller = controller;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        TabWebView webView = (TabWebView) view;
        // Only the visible tab may show a prompt; a background tab gets dontResend at once, so its
        // form is not resent without the user seeing it.
        if (controller.getCurrentTab() != webView.getTab()) {
            dontResend.sendToTarget();
        } else {
            new FormResubmitDialog(view.getContext(), dontResend, resend).show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    	Log.e("test", "onPageFinished url="+url);
        TabWebView tabWebView = (TabWebView) view;
        // Tabs whose display state is 1 do not save their URL. Other tabs save view.getUrl(), the
        // WebView's current URL, which can differ from the url argument.
        if(tabWebView.getTab().getTabDisplayState() != 1){
        	AppConfig.setSavedTabUrl(tabWebView.getTab().getId(), view.getUrl());
        }		
        // The check is stopped on every finish and restarted only when UrlFilter matches the URL,
        // so video checks run only on pages it recognizes.
        tabWebView.injectVideoDetector();
        tabWebView.stopVideoCheck();
        // 激活网页
        controller.onTabActivated(tabWebView.getTab());
        if (UrlFilter.getInstance().isVideoUrl(url)) {
            tabWebView.startVideoCheck();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Log.e("test", "onPageStarted url="+url);
        TabWebView tabWebView = (TabWebView) view;
        // The controller is notified before the base class handles the event.
        controller.onTabPageStarted(tabWebView.getTab());
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        TabWebView webView = (TabWebView) view;
        // Saved credentials are looked up only when the handler allows them. A result is used only
        // if it has exactly two entries: username, then password.
        if (handler.useHttpAuthUsernamePassword() && (webView != null)) {
            String[] pair = webView.getHttpAuthUsernamePassword(host, realm);
            if (pair != null && pair.length == 2) {
                username = pair[0];
                password = pair[1];
            }
        }
        // Answering without a prompt needs both values. Otherwise the dialog opens, pre-filled
        // with whichever value was found.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            new HttpAuthDialog(webView, handler, host, realm, username, password).show();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Builds the message as a header, a blank line, then one " - " line for each of the four
        // checked error types. For example, an untrusted and expired certificate gives the
        // untrusted line followed by the expired line. Any other error type leaves just the
        // header.
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(view.getResources().getString(R.string.Commons_SslWarningsHeader));
        errorMessage.append("\n\n");
        if (error.hasError(android.net.http.SslError.SSL_UNTRUSTED)) {
            errorMessage.append(" - ");
            errorMessage.append(view.getResources().getString(R.string.Commons_SslUntrusted));
            errorMessage.append("\n");
        }
        if (error.hasError(android.net.http.SslError.SSL_IDMISMATCH)) {
            errorMessage.append(" - ");
            errorMessage.append(view.getResources().getString(R.string.Commons_SslIDMismatch));
            errorMessage.append("\n");
        }
        if (error.hasError(android.net.http.SslError.SSL_EXPIRED)) {
            errorMessage.append(" - ");
            errorMessage.append(view.getResources().getString(R.string.Commons_SslExpired));
            errorMessage.append("\n");
        }
        if (error.hasError(android.net.http.SslError.SSL_NOTYETVALID)) {
            errorMessage.append(" - ");
            errorMessage.append(view.getResources().getString(R.string.Commons_SslNotYetValid));
            errorMessage.append("\n");
        }
        // Both listeners dismiss the dialog first. The first then lets the load continue despite
        // the error, and the second cancels it. DialogUtils decides which buttons they are bound
        // to.
        DialogUtils.showIconDialog(view.getContext(), android.R.drawable.ic_dialog_info, view.getResources()
                .getString(R.string.Commons_SslWarning), errorMessage.toString(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        handler.proceed();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response;
        // On Wi-Fi every request loads normally; the proxy is used only for image URLs on other
        // connections.
        if (NetworkManager.isWifiConnected()) {
            // It is a wifi, so we directly call super class intercept request.
            response = super.shouldInterceptRequest(view, url);
        } else if (isImageUrl(url)) {
            // It is image
            int quality = Integer.valueOf(AppConfig.getImageQuality("100"));
            if (quality == 100) {
                response = super.shouldInterceptRequest(view, url);
            } else {

                // Handle cache mode
                switch (view.getSettings().getCacheMode()) {
                    case WebSettings.LOAD_CACHE_ELSE_NETWORK: {
                        InputStream inputStream = null;
                        // Passing null headers means no validators are collected, so in this mode
                        // a usable cached image is served without revalidation.
                        ImageCache.CacheEntry entry = ImageCache.getEntry(url, null);
                        if (entry != null) {
                            inputStream = entry.getInputStream();
                            // A cache hit counts only with an open stream and a non-zero length. A
                            // stream opened for an unusable entry is closed before falling back,
                            // so it is not left open.
                            if (inputStream == null || entry.getLength() == 0) {
                                // 缓存网页不存在

                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                response = fetchImage(view, url, null, null, quality, null, null, null);
                            } else {
                                String contentType = entry.getContentType();
                                // An entry whose stored content type does not start with "image"
                                // is fetched again instead of served, so non-image bytes are never
                                // returned for an image URL.
                                if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                    // 缓存中不是图片

                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    response = fetchImage(view, url, null, null, quality, null, null, null);
                                } else {
                                    // 返回缓存内容
                                    response = new WebResourceResponse(contentType, entry.getEncoding(),
                                            entry.getInputStream());
                                }

                            }

                        } else {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            response = fetchImage(view, url, null, null, quality, null, null, null);

                        }

                        break;
                    }
                    case WebSettings.LOAD_NO_CACHE: {
                        // Reading from ImageCache is skipped here, but a successful fetch is still
                        // saved to it by fetchImage.
                        response = fetchImage(view, url, null, null, quality, null, null, null);

                        break;
                    }
                    case WebSettings.LOAD_CACHE_ONLY: {
                        InputStream inputStream = null;
                        // In cache-only mode, a miss or an unusable entry never contacts the
                        // proxy; the request is left to the default loader.
                        ImageCache.CacheEntry entry = ImageCache.getEntry(url, null);
                        if (entry != null) {
                            inputStream = entry.getInputStream();
                            if (inputStream == null || entry.getLength() == 0) {
                                // 缓存网页不存在

                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                response = super.shouldInterceptRequest(view, url);
                            } else {

                                String contentType = entry.getContentType();
                                if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                    // 缓存中不是图片

                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    response = super.shouldInterceptRequest(view, url);
                                } else {
                                    // 返回缓存内容
                                    response = new WebResourceResponse(contentType, entry.getEncoding(),
                                            entry.getInputStream());
                                }

                            }

                        } else {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            response = super.shouldInterceptRequest(view, url);

                        }
                        break;
                    }
                    case WebSettings.LOAD_DEFAULT:
                    default: {
                        InputStream inputStream = null;
                        // getEntry fills this map; below, the lowercase keys if-none-match and
                        // if-modified-since are read as validators for a conditional request.
                        Map<String, String> requestHeaders = new HashMap<String, String>();
                        ImageCache.CacheEntry entry = ImageCache.getEntry(url, requestHeaders);
                        if (entry != null) {
                            inputStream = entry.getInputStream();
                            if (inputStream == null || entry.getLength() == 0) {
                                // 缓存网页不存在

                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                response = fetchImage(view, url, null, null, quality, null, null, null);

                            } else {
                                String contentType = entry.getContentType();
                                if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                    // 缓存中不是图片

                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    response = fetchImage(view, url, null, null, quality, null, null, null);

                                } else {
                                    String eTag = requestHeaders.get("if-none-match");
                                    String lastModified = requestHeaders.get("if-modified-since");
                                    // Without validators the cached stream is served directly.
                                    // With either validator, fetchImage sends a conditional
                                    // request and returns this same cached stream if the answer is
                                    // 304.
                                    if (eTag == null && lastModified == null) {
                                        response = new WebResourceResponse(contentType, entry.getEncoding(), inputStream);
                                    } else {
                                        response = fetchImage(view, url, eTag, lastModified, quality, contentType, entry.getEncoding(),
                                                inputStream);

                                    }
                                }
                            }
                        } else {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A cache miss in default mode fetches without validators, so the
                            // proxy always returns a full body or an error.
                            response = fetchImage(view, url, null, null, quality, null, null, null);

                        }
                        break;
                    }
                }
            }

        } else {
            // It is not image
            response = super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse fetchImage(WebView webView, String url, String eTag, String lastModified, int quality,
            String oldContentType, String oldEncoding, InputStream inputStream) {
        // Up to three streams are involved: the caller's cached stream, the proxy body, and the
        // in-memory copy returned to the WebView. The finally block closes every one except the
        // one being returned.
        HttpURLConnection connection = null;
        InputStream imageStream = null;
        InputStream response = null;
        WebResourceResponse webResourceResponse = null;
        try {

            // The original URL and the quality go to the proxy as query parameters. For example,
            // quality 50 for an image appends "&quality=50" after the source URL.
            URL imageProxyUrl = new URL("http://" + "img-proxy.example" + "/imageproxy?source=" + url + "&quality=" + quality);
            connection = (HttpURLConnection) imageProxyUrl.openConnection();
            connection.setRequestMethod("GET");
            // Cookies are looked up for the original image URL, not the proxy host, and are sent
            // only when non-empty. The current page URL goes along as Referer.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && cookie.length() > 0) {
                connection.addRequestProperty("Cookie", cookie);
            }
            if (webView.getUrl() != null && webView.getUrl().length() > 0) {
                connection.addRequestProperty("Referer", webView.getUrl());
            }
            if (eTag != null) {
                connection.addRequestProperty("If-None-Match", eTag);
            }
            if (lastModified != null) {
                connection.addRequestProperty("If-Modified-Since", lastModified);
            }
            connection.connect();
            ResponseInfo responseInfo = new ResponseInfo();
            // Response headers are captured before the body is read; ImageProxyHandler later takes
            // the cache entry's size from this ResponseInfo.
            responseInfo.readFrom(connection);
            final int statusCode = connection.getResponseCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:// 200
                {
                    String contentType = connection.getContentType();
                    String contentEncoding = connection.getContentEncoding();
                    imageStream = connection.getInputStream();
                    // A body is used only when the length header is positive and the type is an
                    // image. For example, a 200 with length -1 or a text type leaves
                    // webResourceResponse null and falls back to default loading.
                    if (imageStream != null && connection.getContentLength() > 0 && contentType != null
                            && contentType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                        // The body is read fully into memory and copied twice, because the WebView
                        // and the cache writer each read their own stream on different threads.
                        byte[] buffer = new byte[4096];
                        ByteArrayOutputStream responseCopy = new ByteArrayOutputStream();
                        ByteArrayOutputStream cacheCopy = new ByteArrayOutputStream();
                        int len = -1;
                        while ((len = imageStream.read(buffer)) != -1) {
                            responseCopy.write(buffer, 0, len);
                            cacheCopy.write(buffer, 0, len);
                        }
                        response = new ByteArrayInputStream(responseCopy.toByteArray());
                        InputStream body = new ByteArrayInputStream(cacheCopy.toByteArray());

                        ImageProxyHandler.ImageRequest imageRequest = new ImageProxyHandler.ImageRequest();
                        webResourceResponse = new WebResourceResponse(contentType, contentEncoding, response);

                        imageRequest.body = body;
                        imageRequest.url = url;
                        imageRequest.contentType = contentType;
                        imageRequest.statusCode = statusCode;
                        // ImageCache receives a content length of 0 here; the worker's size check
                        // uses the size from ResponseInfo instead.
                        imageRequest.contentLength = 0;
                        imageRequest.responseInfo = responseInfo;

                        // Saving runs on the ImageProxyHandler thread, so the WebView gets its
                        // answer without waiting for the cache write.
                        ImageProxyHandler.getInstance().obtainMessage(ImageProxyHandler.MESSAGE_SAVE_IMAGE, imageRequest)
                                .sendToTarget();

                    }
                }
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:// 304
                {
                    // On 304 the cached stream is returned with its stored type and encoding.
                    // Because it becomes the response, the finally block does not close it.
                    response = inputStream;
                    webResourceResponse = new WebResourceResponse(oldContentType, oldEncoding, response);

                }
                    break;
                default: {
                    webResourceResponse = null;
                }
                    break;

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's cached stream is closed unless it is being returned. imageStream has
            // already been copied in full, so closing it and disconnecting does not affect the
            // in-memory stream given to the WebView.
            if (inputStream != null && inputStream != response) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Exceptions, statuses other than 200 and 304, and unusable 200 bodies all end here,
        // leaving the request to the default loader.
        if (webResourceResponse == null) {
            return super.shouldInterceptRequest(webView, url);
        } else {
            return webResourceResponse;
        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean ret = true;
    	Log.e("testaa", "shouldOverrideUrlLoading url="+url);
    	TabWebView tabWebView = (TabWebView) view;
    	
        // External schemes go to the controller, whose answer decides whether the WebView loads
        // the URL itself.
        if (isExternalScheme(url)) {
            ret = controller.shouldOverrideUrlLoading(tabWebView.getTab(), url);
        } else {
            WebView.HitTestResult result = tabWebView.getHitTestResult();
            // Without a hit-test result the WebView loads the URL itself.
            if (result == null) {
                ret = false;
            } else if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
                // Links the hit test reports as email addresses are handed to the controller's
                // mail handling.
                ret = controller.shouldMailTo(tabWebView.getTab(), url);
            } else {
                // An empty URL is never overridden and goes straight to the base class.
                if (url.equals("")) {
                    ret = false;
                }
                if (url != null && ret) {
                    // URLs with placeholders are rewritten and loaded again. Returning true
                    // cancels the original navigation, so only the rewritten URL loads.
                    if (PlaceholderUtils.hasCidPlaceholder(url) || PlaceholderUtils.hasTerminalInfoPlaceholder(url)) {
                        url = PlaceholderUtils.replaceCidPlaceholder(url);
                        url = PlaceholderUtils.replaceTerminalInfoPlaceholder(url, tabWebView.getContext());
                        tabWebView.loadUrl(url);
                        return true;
                    }
                }
                // Other links go to the base class, whose default answer lets the WebView navigate
                // on its own.
                ret = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return ret;
    }

    private boolean isExternalScheme(String url) {
        // Prefix checks are case-sensitive: "tel:123" matches, while "TEL:123" does not and is
        // treated as a normal link.
        if (url.startsWith("vnd.") || url.startsWith("rtsp://") || url.startsWith("itms://") || url.startsWith("itpc://")
                || url.startsWith("wtai://wp/") || url.startsWith("tel:") || url.startsWith("sms:")
                || url.startsWith("market://")) {
            return true;
        }
        return false;
    }

    private boolean isImageUrl(String source) {
        // After lowercasing, only an extension at the very end counts: "a.PNG" matches, but
        // "a.png?w=100" does not, so that image skips the proxy.
        return source != null
                && (source.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                        || source.toLowerCase(Locale.ENGLISH).endsWith(".jpeg") || source.toLowerCase(Locale.ENGLISH)
                        .endsWith(".png"));
    }

}
