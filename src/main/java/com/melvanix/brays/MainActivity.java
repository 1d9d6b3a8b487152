/*
 * Hosts the site in one WebView and keeps it hidden behind a spinner until each loaded page passes
 * a script check. onCreate builds the toolbar, WebView, spinner and error panel, sets up the
 * WebView and loads the feed. BrowserClient routes every top-level navigation through BraysRoutes;
 * a page start resets the view to loading, and revealIfGuarded shows the page only when the
 * wrapped navigation script returns true. navigationId counts page starts so asynchronous
 * callbacks from an earlier page are dropped, and ready gates popups, file picking, refresh and
 * resume events. Image picking runs from onShowFileChooser through the system picker to
 * onActivityResult, with fileResult holding the one pending page callback.
 */
package com.melvanix.brays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivity extends Activity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Request code that onActivityResult checks before handling a picker result.
     */
    private static final int PICK_IMAGES = 102;
    /**
     * Dispatched into the page by refresh() and onResume() only while ready, instead of reloading.
     */
    private static final String REFRESH_EVENT = "window.dispatchEvent(new Event('brays:refresh'))";
    private static final String RESUME_EVENT = "window.dispatchEvent(new Event('brays:resume'))";
    /**
     * Installed once per window, guarded by the existence check. A click is noted as a pick when
     * its path contains a file input and it is trusted, made under active user activation, or
     * within 1200 ms of a trusted click. The non-writable property returns true only if such a
     * pick happened in the last 2500 ms and focus is not inside an iframe, then resets, so one
     * pick allows one chooser.
     */
    private static final String PICKER_HOOK = "if(!window.__braysConsumePicker){let gesture=-Infinity,pick=-Infinity;document.addEventListener('click',e=>{const now=performance.now();if(e.isTrusted)gesture=now;const input=e.composedPath().find(n=>n instanceof HTMLInputElement&&n.type==='file');if(input&&(e.isTrusted||navigator.userActivation?.isActive||now-gesture<1200))pick=now;},true);Object.defineProperty(window,'__braysConsumePicker',{value:()=>{const ok=performance.now()-pick<2500&&document.activeElement?.tagName!=='IFRAME';pick=-Infinity;return ok;}});}";
    /**
     * Offered to the system picker and checked again against the resolver's type for each returned
     * URI.
     */
    private static final String[] IMAGES = {"image/jpeg", "image/png", "image/webp", "image/gif"};

    private FrameLayout content;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout error;
    private TextView errorText;
    /**
     * The page's pending chooser callback; it must be answered exactly once, which finishPick
     * guarantees by clearing this field first.
     */
    private ValueCallback<Uri[]> fileResult;
    private boolean pickMultiple;
    private String navigationScript;
    /**
     * True only after revealIfGuarded's script returned true for the current page; loading() and
     * fail() clear it.
     */
    private boolean ready;
    /**
     * Incremented on every page start; async callbacks capture it and give up if it has changed.
     */
    private int navigationId;
    /**
     * Lets onResume skip the first call that follows onCreate.
     */
    private boolean hasResumed;
    /**
     * History URL that navigateBack is jumping to; while it is set, revealIfGuarded waits and
     * doUpdateVisitedHistory reloads the page once it arrives.
     */
    private String backDestination;
    /**
     * Set by fail() so a later commit or finish callback cannot reveal the page over the error
     * panel.
     */
    private boolean loadFailed;

    @Override @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // On API 30+ the window draws edge to edge and the root is padded by system bars, cutout
        // and keyboard insets, so the WebView shrinks when the keyboard opens; older versions let
        // the framework fit the root instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }
        setContentView(root);

        LinearLayout chrome = new LinearLayout(this);
        chrome.setGravity(Gravity.CENTER_VERTICAL);
        chrome.setPadding(dp(12), 0, dp(4), 0);
        root.addView(chrome, MATCH, dp(48));
        TextView title = new TextView(this);
        title.setText("Brays");
        title.setTextColor(Color.rgb(24, 70, 184));
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        chrome.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        Button menu = new Button(this, null, android.R.attr.borderlessButtonStyle);
        menu.setText("\u22ee");
        menu.setTextSize(24);
        menu.setContentDescription("Brays options");
        chrome.addView(menu, dp(48), dp(48));
        menu.setOnClickListener(this::showMenu);

        content = new FrameLayout(this);
        // Zero height with weight 1 lets the content area take all space below the 48 dp toolbar.
        root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));
        web = new WebView(this);
        web.setSaveEnabled(false);
        content.addView(web, MATCH, MATCH);
        progress = new ProgressBar(this);
        progress.setContentDescription("Loading Brays");
        // Spinner and error panel sit over the WebView in the same frame; loading() and fail()
        // switch which one is visible.
        content.addView(progress, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
        error = new LinearLayout(this);
        error.setGravity(Gravity.CENTER);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setPadding(dp(28), dp(12), dp(28), dp(12));
        errorText = new TextView(this);
        errorText.setGravity(Gravity.CENTER);
        error.addView(errorText, MATCH, WRAP);
        Button retry = new Button(this);
        retry.setText("Try again");
        retry.setOnClickListener(v -> web.loadUrl(BraysRoutes.HOME));
        error.addView(retry);
        content.addView(error, MATCH, MATCH);

        // A missing asset shows the error panel and returns before the WebView is configured or
        // loaded.
        try {
            navigationScript = readNavigation();
        } catch (IOException missing) {
            fail("Brays is missing a required app file. Reinstall the app.");
            return;
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows must be on for window.open to reach onCreateWindow; automatic opening
        // stays off, so the page cannot open windows without a gesture.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(s.getUserAgentString() + " BraysMobile/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(createWebClient());
        web.setWebChromeClient(new ChromeClient());
        // Runs the wrapped script at document start, limited to ORIGIN, when the WebView supports
        // it; revealIfGuarded evaluates it again after load either way.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, navigationScript, Collections.singleton(BraysRoutes.ORIGIN));
        }
        // Hides the WebView before the first load so nothing is shown until the check passes.
        loading();
        web.loadUrl(BraysRoutes.HOME);
        // On API 33+ back gestures go through this callback; older versions reach navigateBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
    }

    protected class BrowserClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are left to the WebView; only top-level loads are routed.
            if (!request.isForMainFrame()) return false;
            String navigation = request.getUrl().toString();
            BraysRoutes.Target target = BraysRoutes.target(navigation);
            if (target == BraysRoutes.Target.BRAYS) return false;
            // Returning true cancels the load: only GET navigations to browser targets are handed
            // off, and blocked or non-GET ones are dropped.
            if (target == BraysRoutes.Target.BROWSER && "GET".equals(request.getMethod())) openBrowser(navigation);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Second gate for top-level requests that never reach shouldOverrideUrlLoading, such
            // as loadUrl calls; an empty 204 replaces anything outside the app, while subresources
            // load normally.
            if (request.isForMainFrame() && BraysRoutes.target(
                    request.getUrl().toString()) != BraysRoutes.Target.BRAYS)
                return blockedResponse();
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Invalidates pending script and picker callbacks from the previous page.
            navigationId++;
            finishPick(null);
            // A page start for any URL other than the back target means that jump was replaced, so
            // the pending reload is cancelled.
            if (backDestination != null && !backDestination.equals(url)) backDestination = null;
            loading();
            // Catches a non-app page that started anyway, stops it and keeps it hidden behind the
            // error panel.
            if (BraysRoutes.target(url) != BraysRoutes.Target.BRAYS) {
                view.stopLoading();
                fail("This page opens outside Brays. Return to the feed to continue.");
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // When the back jump lands, the reload is posted so the history update finishes first.
            // The posted task checks again, because a page start in between may have cleared the
            // target, then clears it so the reloaded page can be revealed.
            if (backDestination == null || !backDestination.equals(url)) return;
            view.post(() -> {
                if (!url.equals(backDestination)) return;
                backDestination = null;
                if (url.equals(view.getUrl())) view.reload();
            });
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Both commit and finish try to reveal; whichever arrives second returns early once
            // ready is set.
            revealIfGuarded(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            revealIfGuarded(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; failed subresources are ignored.
            if (request.isForMainFrame()) fail("Brays could not connect. Check your connection and try again.");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only 5xx statuses show the error panel; 4xx pages still go through the normal reveal
            // check.
            if (request.isForMainFrame() && response.getStatusCode() >= 500)
                fail("Brays is temporarily unavailable. Try again shortly.");
        }
    }

    /**
     * Overridable factory, so a subclass can supply its own client.
     */
    protected BrowserClient createWebClient() {
        return new BrowserClient();
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView opener, boolean isDialog, boolean isUserGesture, Message resultMessage) {
            // Returning false refuses the window; popups need a user gesture and a revealed page.
            if (!isUserGesture || !ready) return false;
            // Temporary WebView that is never added to the layout; it is used only to catch the
            // first real URL the popup tries to load.
            WebView popup = new WebView(MainActivity.this);
            popup.getSettings().setAllowFileAccess(false);
            popup.getSettings().setAllowContentAccess(false);
            Handler main = new Handler(Looper.getMainLooper());
            class PopupClient extends WebViewClient {
                private boolean handled;
                /**
                 * Idempotent; destroy is posted rather than called inside the WebView callback
                 * that triggered it.
                 */
                private void discard() {
                    if (handled) return;
                    handled = true;
                    popup.stopLoading(); main.post(popup::destroy);
                }
                /**
                 * The first non-blank URL decides: BRAYS loads in the main WebView, BROWSER opens
                 * externally, BLOCKED or non-GET is just discarded.
                 */
                private void route(String url, boolean mayOpen) {
                    if (handled || "about:blank".equals(url)) return;
                    discard();
                    if (!mayOpen) return;
                    BraysRoutes.Target target = BraysRoutes.target(url);
                    if (target == BraysRoutes.Target.BRAYS) web.loadUrl(url);
                    else if (target == BraysRoutes.Target.BROWSER) openBrowser(url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                    // Always returns true, so the popup never navigates on its own.
                    if (request.isForMainFrame()) route(request.getUrl().toString(), "GET".equals(request.getMethod())); return true;
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                    // This callback runs off the main thread, so routing moves to the UI thread;
                    // every request gets an empty 204, so the popup never shows content.
                    if (request.isForMainFrame())
                        runOnUiThread(() -> route(request.getUrl().toString(), "GET".equals(request.getMethod())));
                    return blockedResponse();
                }
            }
            PopupClient client = new PopupClient();
            // If no URL arrives within 10 seconds the popup is discarded; a late call does nothing
            // once handled.
            popup.setWebViewClient(client); main.postDelayed(client::discard, 10_000);
            // Hands the popup back through the transport message, which the WebView expects after
            // returning true.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMessage.obj;
            transport.setWebView(popup); resultMessage.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> result, FileChooserParams params) {
            // A new request first answers any earlier pending one with null.
            finishPick(null);
            // Returning true after answering null tells the WebView the request was handled, as a
            // cancelled pick.
            if (!ready || !BraysRoutes.composerPage(view.getUrl())) {
                result.onReceiveValue(null); return true;
            }
            fileResult = result; pickMultiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            int revision = navigationId;
            // Asks the page whether a recent click justifies this chooser; the result is the JSON
            // text of the expression, so only a literal true gives "true", and a missing hook
            // gives "false".
            view.evaluateJavascript("window.__braysConsumePicker?.()===true", allowed -> {
                // Another chooser request or finishPick replaced this callback, so it is no longer
                // ours to answer.
                if (fileResult != result) return;
                // Re-checks page, readiness and URL, since a navigation may have happened while
                // the script ran.
                if (revision != navigationId || !ready || !BraysRoutes.composerPage(view.getUrl()) || !"true".equals(allowed)) {
                    finishPick(null); return;
                }
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, IMAGES)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickMultiple);
                try { startActivityForResult(request, PICK_IMAGES); }
                catch (ActivityNotFoundException | SecurityException missing) { finishPick(null); }
            });
            return true;
        }
    }

    private String readNavigation() throws IOException {
        try (InputStream input = getAssets().open("navigation.js");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            // Copies the asset in 4 KB chunks until read() returns -1.
            for (int n; (n = input.read(chunk)) != -1; ) out.write(chunk, 0, n);
            // The wrapper returns false outside the top window or off the exact origin, which
            // revealIfGuarded treats as failure. It installs the picker hook before the asset
            // code, and an exception in the asset stops it before return true; the added semicolon
            // separates the asset's last statement.
            return "(function(){if(window!==window.top||location.origin!=='" + BraysRoutes.ORIGIN + "')return false;\n"
                    + PICKER_HOOK + "\n" + out.toString("UTF-8") + "\n;return true;})()";
        }
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Refresh Brays").setOnMenuItemClickListener(item -> { refresh(); return true; });
        menu.getMenu().add("Open email sign-in link").setOnMenuItemClickListener(item -> {
            pasteEmailLink(); return true;
        });
        menu.show();
    }

    /**
     * When ready, the page is told to refresh in place; otherwise a full reload of the feed also
     * clears the error panel.
     */
    protected void refresh() {
        if (ready) web.evaluateJavascript(REFRESH_EVENT, null);
        else web.loadUrl(BraysRoutes.HOME);
    }

    private void pasteEmailLink() {
        EditText input = new EditText(this);
        input.setHint("Paste the sign-in link from your email");
        input.setSingleLine(true);
        // Password input type, disabled autofill, no personalized learning and no saved state keep
        // the pasted token out of keyboard history, autofill and instance state.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        input.setSaveEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Open email sign-in link").setView(input)
                .setPositiveButton("Open link", null).setNegativeButton("Cancel", null).create();
        // The positive button's listener is replaced after show, because the default one would
        // close the dialog even on invalid input.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = BraysRoutes.emailCallback(input.getText().toString());
            if (url == null) {
                input.setError("Paste the complete sign-in link from Example Social.");
                return;
            }
            // Loads the URL rebuilt by emailCallback, not the pasted text, and clears the field
            // before dismissing.
            input.getText().clear(); dialog.dismiss(); web.loadUrl(url);
        }));
        // The text is also cleared on cancel or outside taps.
        dialog.setOnDismissListener(closed -> input.getText().clear());
        dialog.show();
    }

    private void loading() {
        // Also hides the WebView from accessibility so screen readers cannot read an unchecked
        // page.
        ready = false; loadFailed = false; web.setVisibility(View.INVISIBLE);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
    }

    private void fail(String message) {
        ready = false; loadFailed = true; web.setVisibility(View.INVISIBLE); progress.setVisibility(View.GONE);
        errorText.setText(message); error.setVisibility(View.VISIBLE);
    }

    /**
     * Empty 204 body used wherever a request must produce nothing.
     */
    private static WebResourceResponse blockedResponse() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 204, "No Content",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The field is cleared before the callback runs, so a re-entrant call finds nothing pending
     * and the callback is answered at most once.
     */
    private void finishPick(Uri[] selected) {
        if (fileResult == null) return;
        ValueCallback<Uri[]> result = fileResult;
        fileResult = null;
        result.onReceiveValue(selected);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes, or after the callback was already answered, are
        // ignored.
        if (request != PICK_IMAGES || fileResult == null) return;
        ArrayList<Uri> accepted = new ArrayList<>();
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A single pick may arrive only through getData() with no ClipData, counted as one
            // item.
            int count = clip == null ? 1 : clip.getItemCount();
            // At most 4 items in multiple mode and 1 otherwise; picking 6 images leaves only the
            // first 4 considered.
            for (int i = 0; i < Math.min(count, pickMultiple ? 4 : 1); i++) {
                Uri uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
                // Keeps only content URIs whose resolver type is one of IMAGES; others, and URIs
                // the resolver refuses, are skipped.
                if (uri == null || !"content".equals(uri.getScheme())) continue;
                try {
                    if (Arrays.asList(IMAGES).contains(getContentResolver().getType(uri))) accepted.add(uri);
                } catch (SecurityException refused) {}
            }
        }
        // An empty selection is answered with null, which the page treats as a cancelled pick.
        finishPick(accepted.isEmpty() ? null : accepted.toArray(new Uri[0]));
    }

    private void revealIfGuarded(String url) {
        // Waits while a back jump is pending, refuses stale URLs that are no longer current, and
        // never reveals non-app pages.
        if (ready || loadFailed || backDestination != null || !url.equals(web.getUrl())
                || BraysRoutes.target(url) != BraysRoutes.Target.BRAYS) return;
        int revision = navigationId;
        // The result string is "true" only when the wrapper returned true; anything else shows the
        // error panel.
        web.evaluateJavascript(navigationScript, result -> {
            if (revision != navigationId || loadFailed || !url.equals(web.getUrl())) return;
            if (!"true".equals(result)) {
                fail("Brays could not open this page. Try again."); return;
            }
            ready = true; web.setVisibility(View.VISIBLE); web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            progress.setVisibility(View.GONE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page gets the resume event only on later resumes and only while ready.
        if (hasResumed && ready) web.evaluateJavascript(RESUME_EVENT, null);
        hasResumed = true;
    }

    /**
     * Scans back from the current entry to the newest feed or post page on the app origin and
     * jumps to it by relative offset: current index 5 and a match at 2 gives goBackOrForward(-3).
     * The page stays hidden until reloaded. If no entry fits, the activity finishes.
     */
    protected void navigateBack() {
        WebBackForwardList history = web.copyBackForwardList();
        int current = history.getCurrentIndex();
        for (int i = current - 1; i >= 0; i--) {
            String url = history.getItemAtIndex(i).getUrl();
            if (BraysRoutes.target(url) != BraysRoutes.Target.BRAYS) continue;
            String path = Uri.parse(url).getPath();
            if (path == null || (!path.matches("/feed/?") && !path.startsWith("/posts/"))) continue;
            backDestination = url; loading(); web.goBackOrForward(i - current); return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    private void openBrowser(String url) {
        // Checks the target again, so only URLs classed BROWSER ever leave the app.
        if (BraysRoutes.target(url) != BraysRoutes.Target.BROWSER) return;
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Tries one named browser package first, then any app that handles the browsable intent,
        // and shows a toast if neither exists.
        try { startActivity(new Intent(browser).setPackage("com.android.chrome")); }
        catch (ActivityNotFoundException | SecurityException chromeUnavailable) {
            try { startActivity(browser); }
            catch (ActivityNotFoundException | SecurityException none) { Toast.makeText(this, "Install a browser to open this link.", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * Answers any pending chooser with null, then detaches the WebView before destroying it.
     */
    @Override protected void onDestroy() { finishPick(null); content.removeView(web); web.destroy(); super.onDestroy(); }
    /**
     * Converts dp to pixels with rounding: 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
