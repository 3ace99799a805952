package unnamed;

/**
 * Turns the country setting into the region code that search services use.
 */
public final class LocationService {
    private static LocationService instance;

    /** ISO codes whose region code differs, followed by the region code. */
    private static final String[] ALIASES = { "gb", "uk", "tw", "ct" };

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    /** The lower-case region code of an ISO country code; "" when the country is not known. */
    public final String resolveCountry(String country) {
        if (country == null) {
            return "";
        }
        // Trimmed and lower-cased, so " GB " matches "gb".
        String code = country.trim().toLowerCase();
        // ALIASES holds pairs, an ISO code at each even index followed by its region code, so its
        // length must stay even.
        for (int i = 0; i < ALIASES.length; i += 2) {
            if (ALIASES[i].equals(code)) {
                return ALIASES[i + 1];
            }
        }
        // Codes not in the table come back lower-cased as they are; "" is returned only for null.
        return code;
    }
}
