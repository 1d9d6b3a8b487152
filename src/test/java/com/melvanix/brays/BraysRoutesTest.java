/*
 * Unit tests pin down the static URL rules of BraysRoutes on plain strings. target sorts a URL
 * into one of three targets, BRAYS, BROWSER or BLOCKED. composerPage accepts the feed and post
 * pages. emailCallback turns a pasted sign-in link into a rebuilt callback URL or null. No state
 * is shared between tests.
 */
package com.melvanix.brays;

import static com.melvanix.brays.BraysRoutes.Target.BLOCKED;
import static com.melvanix.brays.BraysRoutes.Target.BRAYS;
import static com.melvanix.brays.BraysRoutes.Target.BROWSER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BraysRoutesTest {
    /**
     * A UUID in 8-4-4-4-12 hex form; post pages match only one whole value of this shape.
     */
    private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
    /**
     * 43 characters of letters, digits, underscore and hyphen; the tests show one character fewer
     * or one more is rejected.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123_-6";
    /**
     * Ends in a question mark so each test can append its query directly.
     */
    private static final String CALLBACK = "https://social.example/auth/callback?";

    @Test
    public void postPagesStayOnlyForOneWholeUuid() {
        assertEquals(BRAYS, BraysRoutes.target("https://social.example/posts/" + UUID));
        // One trailing slash after the UUID is still the same post page.
        assertEquals(BRAYS, BraysRoutes.target("https://social.example/posts/" + UUID + "/"));
        // Any deeper path under a post leaves the app.
        assertEquals(BROWSER, BraysRoutes.target("https://social.example/posts/" + UUID + "/comments"));
        // The first group has seven hex digits instead of eight, so this is not a whole UUID.
        assertEquals(BROWSER, BraysRoutes.target("https://social.example/posts/123e456-e89b-12d3-a456-426614174000"));
    }

    @Test
    public void listedPathsStayOnlyOnTheCanonicalOrigin() {
        // "/signin/" shows that a trailing slash is tolerated on listed paths too.
        for (String path : new String[] {"/feed", "/signin/", "/onboarding", "/suspended", "/auth/callback"}) {
            assertEquals(path, BRAYS, BraysRoutes.target("https://social.example" + path));
        }
        // Scheme and host are compared without case, and an explicit 443 counts the same as no
        // port.
        assertEquals(BRAYS, BraysRoutes.target("HTTPS://Social.Example:443/feed"));
        // Unlisted paths, plain http, another host and a non-default port all go to the browser
        // rather than being blocked.
        assertEquals(BROWSER, BraysRoutes.target("https://social.example/settings"));
        assertEquals(BROWSER, BraysRoutes.target("http://social.example/feed"));
        assertEquals(BROWSER, BraysRoutes.target("https://other.example/feed"));
        assertEquals(BROWSER, BraysRoutes.target("https://social.example:8443/feed"));
    }

    @Test
    public void unreadableOrForeignUrlsAreBlocked() {
        // User info in the authority blocks the URL even on the canonical host.
        assertEquals(BLOCKED, BraysRoutes.target("https://me@social.example/feed"));
        assertEquals(BLOCKED, BraysRoutes.target("ftp://social.example/feed"));
        assertEquals(BLOCKED, BraysRoutes.target("javascript:alert(1)"));
        // A relative path has no scheme or host to judge, so it is blocked.
        assertEquals(BLOCKED, BraysRoutes.target("/feed"));
        assertEquals(BLOCKED, BraysRoutes.target(""));
        assertEquals(BLOCKED, BraysRoutes.target(null));
        // 8192 extra query characters are enough to block a URL whose origin and path are
        // otherwise listed.
        assertEquals(BLOCKED, BraysRoutes.target("https://social.example/feed?q=" + "a".repeat(8192)));
    }

    @Test
    public void offAppUrlsNamingAPrivateFieldAreBlocked() {
        // A private field name is found anywhere in the query, not only in the first pair.
        assertEquals(BLOCKED, BraysRoutes.target("https://other.example/?a=1&token=2"));
        // Fragments are checked too, and the name matches without regard to case.
        assertEquals(BLOCKED, BraysRoutes.target("https://other.example/#Access_Token=2"));
        // Names are percent-decoded before matching: %70 is the letter p.
        assertEquals(BLOCKED, BraysRoutes.target("https://other.example/?%70assword"));
        // Only whole names match, so "tokens" is not a private field.
        assertEquals(BROWSER, BraysRoutes.target("https://other.example/?tokens=2"));
        // The private-field check applies only off the app; the canonical callback may carry a
        // token.
        assertEquals(BRAYS, BraysRoutes.target(CALLBACK + "token=2"));
    }

    @Test
    public void composerPagesAreTheFeedAndPosts() {
        // The feed page is accepted with a trailing slash.
        assertTrue(BraysRoutes.composerPage("https://social.example/feed/"));
        assertTrue(BraysRoutes.composerPage("https://social.example/posts/" + UUID));
        assertFalse(BraysRoutes.composerPage("https://social.example/signin"));
        assertFalse(BraysRoutes.composerPage("http://social.example/feed"));
    }

    @Test
    public void emailCallbackIsRebuiltFromOneValidToken() {
        // Surrounding whitespace is trimmed, the token is put first, and next is always replaced
        // with %2Ffeed, here overriding %2Fsignin.
        assertEquals(CALLBACK + "token=" + TOKEN + "&next=%2Ffeed",
                BraysRoutes.emailCallback(" " + CALLBACK + "next=%2Fsignin&token=" + TOKEN + "\n"));
        // Each case returns null rather than a partial link: a duplicate token, an extra
        // parameter, a fragment, an empty trailing pair, a wrong token length, another path and
        // null input.
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN + "&token=" + TOKEN));
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN + "&from=mail"));
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN + "#next"));
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN + "&"));
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN.substring(1)));
        assertNull(BraysRoutes.emailCallback(CALLBACK + "token=" + TOKEN + "7"));
        assertNull(BraysRoutes.emailCallback("https://social.example/signin?token=" + TOKEN));
        assertNull(BraysRoutes.emailCallback(null));
    }
}
