package unnamed;

/**
 * Maps a link target to its action code: a C2A link to its C2Aid, a bare number to itself, tel:
 * (or a phone number) to 257 call, sms: to 769, mailto: (or a mail address) to 513 and an http
 * address to 3000 view. Codes used elsewhere: 3600/4000 next/previous page, 5000 view, 5100 view
 * image, 5200 send message, 5300 share, 5400 forward, 1281 close.
 */
public final class CodeMapper {

    private CodeMapper() {
    }

    /** Returns null for null, the code for a known target and the target itself otherwise. */
    public static String mapCode(final String target) {
        if (target == null) {
            return null;
        }
        final String trimmed = target.trim();
        final String lower = trimmed.toLowerCase();
        final int idAt = trimmed.indexOf("C2Aid=");
        if (lower.startsWith("search://c2a") && idAt >= 0) {
            final int end = trimmed.indexOf('&', idAt);
            return trimmed.substring(idAt + 6, (end < 0) ? trimmed.length() : end);
        }
        // One to four bare digits are taken as a code, so "1281" stays "1281" and is not treated
        // as a call.
        if (trimmed.length() > 0 && trimmed.length() <= 4 && isPhone(trimmed, false)) {
            return trimmed;
        }
        if (lower.startsWith("tel:") || lower.startsWith("wtai:")) {
            return "257";
        }
        if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            return "769";
        }
        if (lower.startsWith("mailto:")) {
            return "513";
        }
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("www.")) {
            return "3000";
        }
        // Runs after the scheme tests. It needs at least 5 digits with only " +-()./" between
        // them, so "12-345" gives 257.
        if (isPhone(trimmed, true)) {
            return "257";
        }
        // The '@' must not come first, and any space or slash rules out a mail address.
        if (trimmed.indexOf('@') > 0 && trimmed.indexOf(' ') < 0 && trimmed.indexOf('/') < 0) {
            return "513";
        }
        return trimmed;
    }

    /** True for a bare code (digits only) or, with punctuation allowed, a phone number of 5+ digits. */
    private static boolean isPhone(final String s, final boolean punctuation) {
        int digits = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (!punctuation || " +-()./".indexOf(c) < 0) {
                return false;
            }
        }
        // An empty string is never a phone number or a code.
        return punctuation ? digits >= 5 : digits > 0;
    }
}
