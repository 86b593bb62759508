/*
 * Exercises Region geometry built from x,z vertex rings: body containment with a width and height,
 * rectangle coverage around notches and thin slots, single-block detection, and the input the
 * constructor refuses.
 */
package dev.welratro.base.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegionTest {
    /**
     * Reads the arguments as x,z pairs in ring order; every region built here has floor 64 and top
     * 67.
     */
    private static Region region(double... xz) {
        var ring = new java.util.ArrayList<Vertex>();
        for (int i = 0; i < xz.length; i += 2) ring.add(new Vertex(xz[i], xz[i + 1]));
        return new Region(ring, 64, 67);
    }

    @Test
    void containsNeedsTheWholeBodyInside() {
        // An L: the square 4..8 × 4..8 is cut out.
        Region l = region(0, 0, 8, 0, 8, 4, 4, 4, 4, 8, 0, 8);
        // With half-width 0.3 the body spans 3.4..4.0 on both axes, touching the notch corner at
        // 4,4 without entering it.
        assertTrue(l.contains(new Point(3.7, 64, 3.7), 0.6, 1.95));
        // Here the body reaches x 4.1 while z runs 4.2..4.8, which is inside the cut-out square.
        assertFalse(l.contains(new Point(3.8, 64, 4.5), 0.6, 1.95));
        assertFalse(l.contains(new Point(6, 64, 6), 0.6, 1.95));
        assertFalse(l.contains(new Point(0.2, 64, 2), 0.6, 1.95));
        // Feet from the lowest floor up to one block below the top; the head must stay under maxY.
        assertTrue(l.contains(new Point(2, 65, 2), 0.6, 1.95));
        assertFalse(l.contains(new Point(2, 63.9, 2), 0.6, 1.95));
        // 65.1 + 1.95 puts the head at 67.05, above the top of 67.
        assertFalse(l.contains(new Point(2, 65.1, 2), 0.6, 1.95));
    }

    @Test
    void coversTouchingEdgesButNotNotchesOrSlots() {
        Region l = region(0, 0, 8, 0, 8, 4, 4, 4, 4, 8, 0, 8);
        // Rectangles that only touch the notch along x 4 or z 4 still count as covered.
        assertTrue(l.covers(0, 0, 8, 4));
        assertTrue(l.covers(3, 6, 4, 8));
        assertFalse(l.covers(3, 3, 5, 5));
        assertFalse(l.covers(4, 4, 5, 5));
        // A slot from the top edge down to z 2 splits the rectangle although its corners are inside.
        Region comb = region(0, 0, 8, 0, 8, 8, 4.2, 8, 4.2, 2, 3.8, 2, 3.8, 8, 0, 8);
        assertTrue(comb.covers(1, 3, 3, 6) && comb.covers(1, 0, 7, 1.5));
        // This rectangle spans x 1..7 at z 3..6 and so crosses the slot between x 3.8 and 4.2.
        assertFalse(comb.covers(1, 3, 7, 6));
    }

    @Test
    void singleBlockAndValidation() {
        Region block = region(5, -3, 6, -3, 6, -2, 5, -2);
        assertTrue(block.isSingleBlock());
        assertEquals(new Point(5.5, 64, -2.5), block.center());
        assertTrue(block.contains(new Point(5.5, 64, -2.5), 0.6, 1.95));
        // A 2 by 0.5 rectangle and a unit square shifted by half a block are not single blocks.
        assertFalse(region(5, -3, 7, -3, 7, -2.5, 5, -2.5).isSingleBlock());
        assertFalse(region(5.5, 0, 6.5, 0, 6.5, 1, 5.5, 1).isSingleBlock());
        assertTrue(assertThrows(IllegalArgumentException.class, () -> region(0, 0, 4, 0)).getMessage().startsWith("Click at least three"));
        assertEquals("The boundary must not cross itself.", assertThrows(IllegalArgumentException.class, () -> region(0, 0, 4, 0, 0, 4, 4, 4)).getMessage());
        // Three points on one line are refused even though there are three of them.
        assertThrows(IllegalArgumentException.class, () -> region(0, 0, 2, 2, 4, 4));
        // A floor and top that are both 64 are refused.
        assertThrows(IllegalArgumentException.class, () -> new Region(List.of(new Vertex(0, 0), new Vertex(1, 0), new Vertex(0, 1)), 64, 64));
        assertThrows(IllegalArgumentException.class, () -> new Vertex(Double.NaN, 0));
    }
}
