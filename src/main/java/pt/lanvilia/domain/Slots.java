/*
 * Scores three reels of eight symbols, indexed 0 to 7 in SYMBOLS order. draw takes three values
 * below SYMBOL_COUNT, and result derives the multiplier for them. Result rejects any multiplier
 * that differs from that rule.
 */
package pt.lanvilia.domain;

import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/** Three-reel, eight-symbol slot machine with a fixed 95.3125% return to player. */
public final class Slots {
    /**
     * With uniform reels, the 8 triples among 512 combinations return 320 in total, and the 168
     * combinations with exactly one pair return 1 each: 488/512 = 95.3125%.
     */
    public static final int SYMBOL_COUNT=8, MAX_MULTIPLIER=100, RETURN_NUMERATOR=488, RETURN_DENOMINATOR=512;
    public static final String RTP_PERCENT="95.3125";
    public static final List<String> SYMBOLS=List.of("crown","ruby","sapphire","emerald","bell","moon","horseshoe","cherry");
    public static final List<Integer> TRIPLE_RETURNS=List.of(100,80,50,32,24,16,12,6);
    private Slots(){}
    public record Result(int first,int second,int third,int multiplier){public Result{symbol(first);symbol(second);symbol(third);if(multiplier!=Slots.multiplier(first,second,third))throw new DomainException("invalid");}public List<Integer>reels(){return List.of(first,second,third);}public long payout(long stake){return Money.multiply(Money.positive(stake),multiplier);}}
    public static Result result(int first,int second,int third){return new Result(first,second,third,multiplier(first,second,third));}
    /**
     * Arguments are evaluated left to right, so the first draw sets the first reel.
     */
    public static Result draw(IntUnaryOperator e){Objects.requireNonNull(e,"entropy");return result(e.applyAsInt(SYMBOL_COUNT),e.applyAsInt(SYMBOL_COUNT),e.applyAsInt(SYMBOL_COUNT));}
    /**
     * A triple pays TRIPLE_RETURNS at its symbol index, so three of symbol 3 pay 32; any two equal
     * reels pay 1, otherwise 0.
     */
    public static int multiplier(int a,int b,int c){symbol(a);symbol(b);symbol(c);if(a==b&&b==c)return TRIPLE_RETURNS.get(a);return a==b||a==c||b==c?1:0;}
    private static void symbol(int v){if(v<0||v>=SYMBOL_COUNT)throw new DomainException("invalid");}
}
