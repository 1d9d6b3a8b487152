/*
 * Robolectric tests drive MainActivity through the clients it installs on its WebView, checking
 * routing, page reveal, errors, menus, popups, the image chooser, back handling and lifecycle.
 * Each test launches the activity from the package's launcher intent, then finds the WebView,
 * spinner and error panel by their positions in the view tree. Page-reveal tests fake the page
 * script's answer by calling the last evaluateJavascript callback, because Robolectric does not
 * run JavaScript. Work the activity posts to the main thread, such as reloads and browser
 * launches, only shows up after the main looper is idled.
 */
package com.melvanix.brays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first page the activity loads, and the page that retry and refresh fall back to.
     */
    private static final String HOME = "https://social.example/feed";
    private static final String POST = "https://social.example/posts/123e4567-e89b-12d3-a456-426614174000";
    /**
     * A host outside the app, used to test the browser hand-off.
     */
    private static final String OUTSIDE = "https://news.example/story";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;
    private ViewGroup root;
    private ViewGroup content;

    /**
     * setup() runs create, start and resume, so each test starts with the feed loading behind the
     * spinner.
     */
    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvanix.brays");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // The tree is read by position: the root's child 0 is the bar whose child 1 opens the
        // menu, and its child 1 holds the WebView (0), the spinner (1) and the error panel (2).
        // Reordering the layout breaks every test.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content = (ViewGroup) root.getChildAt(1);
        web = (WebView) content.getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test
    public void launchOpensTheFeedBehindTheSpinner() {
        // Confirms that the manifest's launcher entry resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // The WebView stays hidden until the page script answers "true".
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
        assertEquals(View.GONE, content.getChildAt(2).getVisibility());
    }

    @Test
    public void routesTopLevelNavigations() {
        // An app post in the main frame returns false, so the WebView loads it itself; an off-app
        // sub-frame is also left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request(POST, "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(OUTSIDE, "GET", false)));
        // An off-app link with a private field, or any non-GET, is consumed without opening
        // anything, as the null check below shows.
        assertTrue(client.shouldOverrideUrlLoading(web, request(OUTSIDE + "?token=x", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(OUTSIDE, "POST", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An off-app main-frame GET is consumed and handed to a browsable VIEW intent for the
        // package checked below.
        assertTrue(client.shouldOverrideUrlLoading(web, request(OUTSIDE, "GET", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(OUTSIDE, browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The same off-app main-frame request is also answered with an empty 204 if it reaches the
        // network layer; app URLs and sub-frames pass through as null.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request(OUTSIDE, "GET", true));
        assertEquals(204, blocked.getStatusCode());
        assertNull(client.shouldInterceptRequest(web, request(HOME, "GET", true)));
        assertNull(client.shouldInterceptRequest(web, request(OUTSIDE, "GET", false)));
    }

    @Test
    public void browserLinkWithoutABrowserShowsAToast() {
        // Makes startActivity fail when nothing resolves the intent, so the activity must catch
        // that and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request(OUTSIDE, "GET", true));
        assertEquals("Install a browser to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revealsAPageOnlyWhenItsScriptPasses() {
        client.onPageStarted(web, HOME, null);
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageFinished(web, HOME);
        // The script's value arrives as the JSON text "true", which reveals the page and hides the
        // spinner.
        answer("true");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());

        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME);
        // A second load answered "false" hides the page and shows the error panel.
        answer("false");
        assertError("Brays could not open this page. Try again.");
    }

    @Test
    public void anAnswerForAnOlderPageChangesNothing() {
        client.onPageStarted(web, HOME, null);
        // onPageCommitVisible also starts the script check, so its callback is captured here.
        client.onPageCommitVisible(web, HOME);
        ValueCallback<String> stale = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // A new onPageStarted makes the earlier check stale, so its "true" must neither reveal nor
        // hide the spinner.
        client.onPageStarted(web, HOME, null);
        stale.onReceiveValue("true");
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
    }

    @Test
    public void aPageStartedOutsideTheAppIsStopped() {
        // A page that starts off the app is stopped with the error panel rather than shown.
        client.onPageStarted(web, OUTSIDE, null);
        assertError("This page opens outside Brays. Return to the feed to continue.");
    }

    @Test
    public void loadErrorsShowThePanelAndRetryLoadsTheFeed() {
        // A sub-frame error and a main-frame 404 leave the panel hidden; the assertion below
        // checks both.
        client.onReceivedError(web, request(POST, "GET", false), null);
        client.onReceivedHttpError(web, request(HOME, "GET", true), response(404));
        assertEquals(View.GONE, content.getChildAt(2).getVisibility());
        // A 503 shows the unavailable message, and a later main-frame load error replaces it with
        // the connection message.
        client.onReceivedHttpError(web, request(HOME, "GET", true), response(503));
        assertError("Brays is temporarily unavailable. Try again shortly.");
        client.onReceivedError(web, request(HOME, "GET", true), null);
        assertError("Brays could not connect. Check your connection and try again.");

        // Retry loads the feed rather than the page that was loading, here a post.
        web.loadUrl(POST);
        ((ViewGroup) content.getChildAt(2)).getChildAt(1).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshTellsARevealedPageAndOtherwiseLoadsTheFeed() {
        // Before any page is revealed, refresh reloads the feed and evaluates no script.
        web.loadUrl(POST);
        menu("Refresh Brays");
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        reveal();
        menu("Refresh Brays");
        // Once revealed, refresh only dispatches an event to the page.
        assertEquals("window.dispatchEvent(new Event('brays:refresh'))", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void emailSignInLinkLoadsOnlyAValidCallback() {
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
        menu("Open email sign-in link");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // This token has one character too few, so the dialog sets an error on the field, stays
        // open and loads nothing.
        input.setText("https://social.example/auth/callback?token=" + token.substring(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Paste the complete sign-in link from Example Social.", input.getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // A valid link with spaces and a different next loads the rebuilt callback and closes the
        // dialog.
        input.setText("  https://social.example/auth/callback?token=" + token + "&next=%2Fsignin ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://social.example/auth/callback?token=" + token + "&next=%2Ffeed",
                shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPopupNeedsAGestureAndAReadyPageAndItsFirstUrlIsRouted() {
        // A popup is refused before any page is revealed, even with a user gesture.
        assertFalse(chrome.onCreateWindow(web, false, true, popupMessage()));
        reveal();
        // After reveal, a popup without a user gesture is still refused.
        assertFalse(chrome.onCreateWindow(web, false, false, popupMessage()));
        WebView popup = openPopup();
        // The popup's first URL is routed: an app page loads in the main WebView rather than in
        // the popup.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(POST, "GET", true));
        assertEquals(POST, shadowOf(web).getLastLoadedUrl());

        popup = openPopup();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // An off-app first URL gets an empty 204 in the popup, and the browser intent only starts
        // once the main looper runs.
        assertEquals(204, popupClient.shouldInterceptRequest(popup, request(OUTSIDE, "GET", true)).getStatusCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OUTSIDE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void picksAtMostFourContentImages() {
        // Registers TypeProvider so each content URI's type is read from its last segment.
        Robolectric.setupContentProvider(TypeProvider.class, "brays.test");
        reveal();
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(web, uris -> picked[0] = uris, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        // The chooser opens only after the page script answers "true".
        answer("true");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "image/gif"},
                request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri png = Uri.parse("content://brays.test/image%2Fpng");
        Uri jpeg = Uri.parse("content://brays.test/image%2Fjpeg");
        ClipData clip = ClipData.newRawUri("images", png);
        // The clip holds five entries: png, a file URI, a text/plain content URI, jpeg and gif.
        // The file and text entries are dropped, and gif, the fifth, is left out although
        // image/gif is requested, so at most four entries are read.
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.png")));
        clip.addItem(new ClipData.Item(Uri.parse("content://brays.test/text%2Fplain")));
        clip.addItem(new ClipData.Item(jpeg));
        clip.addItem(new ClipData.Item(Uri.parse("content://brays.test/image%2Fgif")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {png, jpeg}, picked[0]);
    }

    @Test
    public void chooserIsAnsweredNullOffAComposerPageOrWhenCancelled() {
        boolean[] answered = new boolean[1];
        ValueCallback<Uri[]> expectNull = uris -> { assertNull(uris); answered[0] = true; };
        // Before any page is revealed the callback is answered null at once, without opening a
        // picker.
        chrome.onShowFileChooser(web, expectNull, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertTrue(answered[0]);

        reveal();
        answered[0] = false;
        chrome.onShowFileChooser(web, expectNull, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        answer("true");
        // A cancelled pick after reveal also answers null, so the page is never left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
    }

    @Test
    public void backJumpsToTheNewestFeedOrPostAndReloadsIt() {
        // History runs feed, signin, onboarding, with onboarding current.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory("https://social.example/signin");
        shadowOf(web).pushEntryToHistory("https://social.example/onboarding");
        reveal("https://social.example/onboarding");
        // Back skips signin and lands on the newest feed or post entry, hiding the page until it
        // is checked again.
        activity.onBackPressed();
        assertEquals(HOME, web.getUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
        ValueCallback<String> before = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // A finished load reached by back starts no new script check; the callback stays the same.
        client.onPageFinished(web, HOME);
        assertSame(before, shadowOf(web).getLastEvaluatedJavascriptCallback());

        // The history update posts a reload, which then goes through the usual script check before
        // the page is shown.
        client.doUpdateVisitedHistory(web, HOME, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, HOME);
        answer("true");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithNoAppPageInHistoryFinishes() {
        // The only feed entry is the current page, so back finds no earlier app page and finishes.
        shadowOf(web).pushEntryToHistory("https://social.example/signin");
        shadowOf(web).pushEntryToHistory(HOME);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyALaterResumeOfARevealedPageIsSent() {
        // The resume during setup dispatched nothing, since no page had been revealed.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        reveal();
        controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('brays:resume'))", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void destroyAnswersAPendingChooserAndDestroysTheWebView() {
        reveal();
        boolean[] answered = new boolean[1];
        // The callback records whether it was answered with null.
        chrome.onShowFileChooser(web, uris -> answered[0] = uris == null, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Destroy must answer the pending chooser with null and destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(answered[0]);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /** Resolves each content URI's type to its last path segment, such as image/png. */
    public static class TypeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getLastPathSegment(); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reveals the feed; tests that need a ready page call this first.
     */
    private void reveal() {
        reveal(HOME);
    }

    private void reveal(String url) {
        // Loads the URL, runs the start and finish hooks, answers the script "true", and checks
        // that the page became visible.
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        answer("true");
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    private void answer(String value) {
        // Answers whichever script the activity evaluated last, so call it only after a hook that
        // evaluates one.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private void assertError(String message) {
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, content.getChildAt(2).getVisibility());
        // The panel's child 0 is the message text and child 1 is the retry button.
        assertEquals(message, ((TextView) ((ViewGroup) content.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    private void menu(String title) {
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) ((MenuItemImpl) item).invoke();
        }
        // Idles the looper so posted work from the item runs before the test checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView openPopup() {
        Message message = popupMessage();
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        // onCreateWindow sets the popup WebView on the transport in the message.
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    private Message popupMessage() {
        // The transport is the message's obj, the shape onCreateWindow reads.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
    }

    private static WebResourceResponse response(int status) {
        // Builds a response with only the given status; the body is null.
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", Collections.emptyMap(), null);
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            // Every fake request reports a user gesture and no redirect, so only URL, method and
            // frame vary.
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
