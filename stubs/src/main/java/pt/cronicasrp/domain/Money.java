// Stand-in for Crônicas RP's Money limits.
package pt.cronicasrp.domain;

public final class Money {
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
}
