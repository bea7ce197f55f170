/*
 * Builds an argument error whose message and key are both "error.lanvilia." followed by a
 * validated code.
 */
package pt.lanvilia.domain;

/** Stable domain error carrying an internationalizable key. */
public final class DomainException extends IllegalArgumentException {
    private final String key;

    public DomainException(String code) {
        super("error.lanvilia." + code);
        // Codes must be 1 to 48 lowercase letters or underscores; null or any other code throws a
        // plain IllegalArgumentException instead.
        if (code == null || !code.matches("[a-z_]{1,48}")) {
            throw new IllegalArgumentException("Invalid error code.");
        }
        this.key = "error.lanvilia." + code;
    }

    public String key() {
        return key;
    }
}
