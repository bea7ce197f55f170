/*
 * Ranks a holding of five to seven cards by scoring every five-card subset and keeping the highest
 * Rank. best validates the input and enumerates the subsets. five counts ranks, mapping rank 1 to
 * 14, and takes the flush suit from the first card. It scans for straights from ace-high down to
 * five-high, so A-2-3-4-5 is a straight with high card 5. It then picks a category from 0 to 8
 * with tie-break kickers, and Rank.compareTo decides which subset wins.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Best-of selection over five-, six-, and seven-card groups. */
public final class PokerHands {
    private PokerHands() {}

    /**
     * Kickers must be one to five ranks from 2 to 14, so an ace can only be stored as 14. They are
     * copied into an immutable list before the checks run.
     */
    public record Rank(int category, List<Integer> kickers) implements Comparable<Rank> {
        public Rank { kickers=List.copyOf(kickers); if(category<0||category>8||kickers.isEmpty()||kickers.size()>5||kickers.stream().anyMatch(n->n<2||n>14)) throw new DomainException("invalid"); }
        /**
         * Category decides first, then the kickers pair by pair from the front; when one list is a
         * prefix of the other, the longer list ranks higher.
         */
        @Override public int compareTo(Rank o){int c=Integer.compare(category,o.category);if(c!=0)return c;for(int i=0;i<Math.min(kickers.size(),o.kickers.size());i++){c=Integer.compare(kickers.get(i),o.kickers.get(i));if(c!=0)return c;}return Integer.compare(kickers.size(),o.kickers.size());}
    }
    public static Rank best(List<Integer> cards) {
        // Rejects null, fewer than five or more than seven cards, and repeated card values; each
        // card also goes through Blackjack.rank, whose result is discarded.
        if(cards==null||cards.size()<5||cards.size()>7||new HashSet<>(cards).size()!=cards.size())throw new DomainException("invalid");cards.forEach(Blackjack::rank);Rank best=null;
        // The bounds yield each ascending index combination once: 1 for five cards, 6 for six, 21
        // for seven. Only a strictly greater Rank replaces best, so among equal ranks the first
        // found is kept.
        for(int a=0;a<cards.size()-4;a++)for(int b=a+1;b<cards.size()-3;b++)for(int c=b+1;c<cards.size()-2;c++)for(int d=c+1;d<cards.size()-1;d++)for(int e=d+1;e<cards.size();e++){Rank r=five(List.of(cards.get(a),cards.get(b),cards.get(c),cards.get(d),cards.get(e)));if(best==null||r.compareTo(best)>0)best=r;}return best;
    }
    // Aces are counted as 14; a rank-1 slot in the straight scan also maps to the ace.
    private static Rank five(List<Integer> cards){int[]counts=new int[15];boolean flush=true;int suit=Blackjack.suit(cards.getFirst());for(int card:cards){int r=Blackjack.rank(card);counts[r==1?14:r]++;flush&=Blackjack.suit(card)==suit;}ArrayList<Integer> desc=new ArrayList<>();for(int r=14;r>=2;r--)for(int ignored=0;ignored<counts[r];ignored++)desc.add(r);int straight=0;for(int h=14;h>=5;h--){boolean ok=true;for(int k=0;k<5;k++){int r=h-k==1?14:h-k;ok&=counts[r]>0;}if(ok){straight=h;break;}}if(flush&&straight>0)return new Rank(8,List.of(straight));int quad=0,trip=0;ArrayList<Integer> pairs=new ArrayList<>();for(int r=14;r>=2;r--){if(counts[r]==4)quad=r;if(counts[r]==3)trip=r;if(counts[r]==2)pairs.add(r);}if(quad>0)return new Rank(7,List.of(quad,highestOther(counts,quad)));if(trip>0&&!pairs.isEmpty())return new Rank(6,List.of(trip,pairs.getFirst()));if(flush)return new Rank(5,desc);if(straight>0)return new Rank(4,List.of(straight));if(trip>0){ArrayList<Integer> kickers=new ArrayList<>();kickers.add(trip);for(int r:desc)if(r!=trip)kickers.add(r);return new Rank(3,kickers);}if(pairs.size()==2)return new Rank(2,List.of(pairs.get(0),pairs.get(1),desc.stream().filter(r->!pairs.contains(r)).findFirst().orElseThrow()));if(pairs.size()==1){ArrayList<Integer> kickers=new ArrayList<>();kickers.add(pairs.getFirst());for(int r:desc)if(r!=pairs.getFirst())kickers.add(r);return new Rank(1,kickers);}return new Rank(0,desc);}
    /**
     * Used only for four of a kind, where the one card of another rank is the kicker; for
     * 9,9,9,9,K it returns 13.
     */
    private static int highestOther(int[]counts,int rank){for(int r=14;r>=2;r--)if(r!=rank&&counts[r]>0)return r;throw new DomainException("invalid");}
}
