/*
 * Holds money as non-negative long cents capped at MAX_CENTS. Every operation runs its inputs and
 * result through checked, and overflow or bad input becomes DomainException rather than
 * ArithmeticException, so the game classes can chain these calls without their own range checks.
 */
package pt.lanvilia.domain;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Exact integer-cent money primitives. */
public final class Money {
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
    private Money() {}
    public static long checked(long value) {
        if (value < 0 || value > MAX_CENTS) {
            throw new DomainException("invalid");
        }
        return value;
    }
    /**
     * Like checked, but also rejects zero, as stakes need.
     */
    public static long positive(long value) {
        if (checked(value) == 0) {
            throw new DomainException("invalid");
        }
        return value;
    }
    public static long add(long left, long right) {
        try {
            return checked(Math.addExact(checked(left), checked(right)));
        } catch (ArithmeticException exception) {
            throw new DomainException("invalid");
        }
    }
    public static long multiply(long value, int factor) {
        if (factor < 0) {
            throw new DomainException("invalid");
        }
        try {
            return checked(Math.multiplyExact(checked(value), factor));
        } catch (ArithmeticException exception) {
            throw new DomainException("invalid");
        }
    }
    /**
     * BigInteger keeps value × numerator from overflowing, and division truncates, which for these
     * non-negative inputs rounds down: 101 × 38 / 10 = 383.8 gives 383.
     */
    public static long ratio(long value, long numerator, long denominator) {
        checked(value);
        if (numerator < 0 || denominator <= 0) {
            throw new DomainException("invalid");
        }
        try {
            return checked(BigInteger.valueOf(value)
                    .multiply(BigInteger.valueOf(numerator))
                    .divide(BigInteger.valueOf(denominator)).longValueExact());
        } catch (ArithmeticException failure) {
            throw new DomainException("invalid");
        }
    }
    /** Parses ASCII decimal cents without floating-point precision loss. */
    public static long parse(String text) {
        // Accepts digits with an optional '.' or ',' followed by one or two digits, so signs,
        // exponents and three decimals are refused.
        if (text == null || !text.strip().matches("[0-9]+([.,][0-9]{1,2})?")) {
            throw new DomainException("invalid");
        }
        try {
            // "12,5" becomes 12.5 and then 1250 cents; with at most two decimals the shift always
            // gives an integer, and longValueExact fails only when the value is too large.
            return checked(new BigDecimal(text.strip().replace(',', '.'))
                    .movePointRight(2).longValueExact());
        } catch (ArithmeticException exception) {
            throw new DomainException("invalid");
        }
    }
}
