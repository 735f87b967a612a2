/*
 * Tests how the pair treats null parts in equality, hash code and text form.
 */
package l1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PairTest {
    @Test
    public void equalPairsWithNullsShareHashAndText() {
        Pair<String, Integer> pair = new Pair<>(null, 2);

        assertEquals(new Pair<>(null, 2), pair);
        // These expectations fit a hash of 31 times the first part's hash plus the second's, with
        // a null part counting as zero: (null, 2) gives 0 + 2.
        assertEquals(2, pair.hashCode());
        assertEquals(31 * "a".hashCode(), new Pair<>("a", null).hashCode());
        assertEquals("(null, 2)", pair.toString());
    }

    @Test
    public void nullEqualsOnlyNull() {
        assertNotEquals(new Pair<>("a", 2), new Pair<>(null, 2));
        assertNotEquals(new Pair<>(null, 2), new Pair<>("a", 2));
        assertNotEquals(new Pair<>("a", null), new Pair<>("a", 2));
        assertEquals(new Pair<>(null, null), new Pair<>(null, null));
    }
}
