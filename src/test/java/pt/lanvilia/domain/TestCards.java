package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.IntUnaryOperator;
import org.junit.jupiter.api.function.Executable;

/** Card, deck and error helpers shared by the domain tests. */
final class TestCards {
    private TestCards() {}

    /** Card of rank 1 (ace) to 13 (king) in suit 0 to 3. */
    static int c(int rank, int suit) {
        // c(1, 0) is 0, c(1, 1) is 13, c(13, 3) is 51.
        return suit * 13 + rank - 1;
    }

    /** A deck starting with the given cards, the others following in order. */
    static List<Integer> deck(int... first) {
        // Insertion order keeps the given cards first, and a repeated card counts once.
        var cards = new LinkedHashSet<Integer>();
        for (int card : first) cards.add(card);
        for (int card = 0; card < 52; card++) cards.add(card);
        return List.copyOf(cards);
    }

    /** Shuffle entropy for which Blackjack.shuffledDeck returns deck(first). */
    static IntUnaryOperator dealing(int... first) {
        var target = deck(first);
        var cards = new ArrayList<Integer>(deck());
        var picks = new ArrayDeque<Integer>();
        // For end 51 down to 1, pick the index where the wanted card lies and swap that card into
        // end.
        for (int end = 51; end > 0; end--) {
            int other = cards.indexOf(target.get(end));
            picks.add(other);
            Collections.swap(cards, end, other);
        }
        // The bound is ignored, and the 51 picks serve one shuffle only.
        return bound -> picks.poll();
    }

    static void fails(String code, Executable call) {
        assertEquals("error.lanvilia." + code, assertThrows(DomainException.class, call).key());
    }
}
