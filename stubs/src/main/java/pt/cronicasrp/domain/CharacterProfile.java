// Stand-in for Crônicas RP's CharacterProfile (the character sheet holding the wallet, in cents).
package pt.cronicasrp.domain;

public record CharacterProfile(boolean created, String name, long balance) {
    public static final CharacterProfile EMPTY = new CharacterProfile(false, "", 0L);

    public CharacterProfile withBalance(long balance) {
        if (balance < 0 || balance > Money.MAX_CENTS) throw new IllegalArgumentException("Balance out of range");
        return new CharacterProfile(created, name, balance);
    }
}
