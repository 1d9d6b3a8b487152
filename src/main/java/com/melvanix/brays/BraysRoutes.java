/*
 * Decides, for any URL string, whether it stays in the app's WebView, goes to an external browser,
 * or is refused. parse screens out anything that is not an absolute http(s) URL with a host, no
 * user info and a sane port, and canonical narrows that to https on social.example with the
 * default port. target then keeps post pages and a few fixed paths, refuses off-app URLs whose
 * query or fragment names a credential-like field, and sends everything else out. composerPage and
 * emailCallback reuse the same two gates for narrower questions.
 */
package com.melvanix.brays;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/** Route policy: which URLs stay in Brays, open in a browser, or are blocked. */
final class BraysRoutes {
    static final String ORIGIN = "https://social.example";
    /**
     * Start page, loaded on launch, by the retry button and by a refresh requested before any page
     * is ready.
     */
    static final String HOME = ORIGIN + "/feed";

    /**
     * Whole-path match for one UUID-shaped segment (8-4-4-4-12 hex digits) with an optional
     * trailing slash, so /posts/<uuid>/comments does not match.
     */
    private static final Pattern POST = Pattern.compile(
            "/posts/[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}/?");
    /**
     * Exactly 43 characters from the URL-safe base64 alphabet; longer, shorter or padded tokens
     * are rejected.
     */
    private static final Pattern AUTH_TOKEN =
            Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * Used with matches(), so the whole decoded name must equal one entry: "Token" matches,
     * "tokens" does not.
     */
    private static final Pattern PRIVATE_FIELD = Pattern.compile(
            "token|access_token|refresh_token|id_token|code|code_verifier|session|"
                    + "session_token|assertion|password|client_secret|authorization",
            Pattern.CASE_INSENSITIVE);

    enum Target { BRAYS, BROWSER, BLOCKED }

    /**
     * A canonical URL on an unlisted path, or a listed path on another host or on http, falls
     * through to the browser-or-blocked decision below.
     */
    static Target target(String raw) {
        URI u = parse(raw);
        if (u == null) return Target.BLOCKED;
        String path = u.getRawPath();
        if (canonical(u) && (POST.matcher(path).matches()
                || path.matches("/(?:feed|signin|onboarding|suspended|auth/callback)/?"))) {
            return Target.BRAYS;
        }
        return hasPrivateField(u.getRawQuery())
                || hasPrivateField(u.getRawFragment())
                ? Target.BLOCKED : Target.BROWSER;
    }


    /**
     * Splits on '&', takes the text before the first '=' (or the whole pair if there is none) and
     * percent-decodes it, so encoded spellings of a listed name are still caught; null input means
     * nothing to check.
     */
    private static boolean hasPrivateField(String values) {
        if (values == null) return false;
        for (String pair : values.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            try {
                if (PRIVATE_FIELD.matcher(
                        URLDecoder.decode(name, "UTF-8")).matches()) return true;
            } catch (UnsupportedEncodingException impossible) {
                throw new AssertionError(impossible);
            }
        }
        return false;
    }

    /**
     * True only for the feed or a single post on the canonical origin, the pages where a file
     * chooser may open.
     */
    static boolean composerPage(String raw) {
        URI u = parse(raw);
        return u != null && canonical(u) &&
                (u.getRawPath().matches("/feed/?") || POST.matcher(u.getRawPath()).matches());
    }

    /**
     * Returns a rebuilt callback URL, not the pasted text, so only the validated token is carried
     * over and next is always forced to the feed. The query must hold exactly one token= pair and
     * any number of next= pairs; a repeated token, any other pair, a fragment, or an empty pair
     * (split with -1 keeps a trailing "&" as "") all give null.
     */
    static String emailCallback(String raw) {
        URI u = parse(raw == null ? null : raw.trim());
        if (u == null || !canonical(u) || !u.getRawPath().matches("/auth/callback/?")
                || u.getRawQuery() == null || u.getRawFragment() != null) return null;
        String token = null;
        for (String pair : u.getRawQuery().split("&", -1)) {
            if (pair.startsWith("next=")) continue;
            if (!pair.startsWith("token=") || token != null) return null;
            token = pair.substring("token=".length());
        }
        return token != null && AUTH_TOKEN.matcher(token).matches()
                ? ORIGIN + "/auth/callback?token=" + token + "&next=%2Ffeed" : null;
    }

    /**
     * Length is capped at 8192 characters before parsing. A URI whose authority cannot be read as
     * a host (getHost() null) is rejected along with user-info URLs and other schemes.
     */
    private static URI parse(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > 8192) return null;
        try {
            URI u = new URI(raw);
            String s = u.getScheme();
            if ((!"http".equalsIgnoreCase(s) && !"https".equalsIgnoreCase(s))
                    || u.getHost() == null || u.getRawUserInfo() != null
                    || u.getPort() > 65535) return null;
            return u;
        } catch (URISyntaxException invalid) {
            return null;
        }
    }

    /**
     * Port -1 means none was written; an explicit 443 is accepted too. Scheme and host are
     * compared without regard to case.
     */
    private static boolean canonical(URI u) {
        return "https".equalsIgnoreCase(u.getScheme())
                && "social.example".equalsIgnoreCase(u.getHost())
                && (u.getPort() == -1 || u.getPort() == 443);
    }

    private BraysRoutes() { }
}
