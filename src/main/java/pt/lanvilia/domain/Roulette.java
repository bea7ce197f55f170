/*
 * Decides and pays single-number and outside bets on a wheel of pockets 0 to 36. draw passes
 * POCKETS as the bound to the entropy function and rejects any result outside 0..36. Bet.wins
 * tests a result, and payout scales the stake by the multiplier through Money.
 */
package pt.lanvilia.domain;

import java.util.Objects;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/** European wheel outcome and common outside-bet rules. */
public final class Roulette {
    public enum Type { NUMBER, RED, BLACK, EVEN, ODD }
    public static final int POCKETS=37, MAX_MULTIPLIER=36;
    private static final Set<Integer> RED=Set.of(1,3,5,7,9,12,14,16,18,19,21,23,25,27,30,32,34,36);
    private Roulette(){}
    /**
     * Outside bets must carry -1 as their number. Zero loses every outside bet, so each kind
     * returns 36/37 on average: 36 × 1/37 for a number, and 2 × 18/37 for a colour or parity.
     */
    public record Bet(Type type,int number){public Bet{Objects.requireNonNull(type,"type");if(type==Type.NUMBER)pocket(number);else if(number!=-1)throw new DomainException("invalid");}public static Bet number(int n){return new Bet(Type.NUMBER,n);}public static Bet outside(Type t){return new Bet(t,-1);}public boolean wins(int result){pocket(result);if(type==Type.NUMBER)return result==number;if(result==0)return false;return switch(type){case RED->isRed(result);case BLACK->!isRed(result);case EVEN->result%2==0;case ODD->result%2!=0;default->false;};}public int multiplier(int result){return wins(result)?(type==Type.NUMBER?MAX_MULTIPLIER:2):0;}public long payout(long stake,int result){return Money.multiply(Money.positive(stake),multiplier(result));}}
    public static int draw(IntUnaryOperator e){int result=Objects.requireNonNull(e,"entropy").applyAsInt(POCKETS);pocket(result);return result;}
    public static boolean isRed(int n){pocket(n);return RED.contains(n);}
    private static void pocket(int v){if(v<0||v>=POCKETS)throw new DomainException("invalid");}
}
