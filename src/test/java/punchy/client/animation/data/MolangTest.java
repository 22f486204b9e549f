/*
 * Parses Molang source once and evaluates it at a given animation time, checking precedence, unary
 * minus, queries, math functions and parse errors.
 */
package punchy.client.animation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MolangTest {

    private static double eval(String source, double time) {
        return Molang.parse(source).eval(time);
    }

    @Test
    void evaluatesAtTheGivenTime() {
        // Precedence: 2 * 3 is taken first, so 1 + 6 = 7.
        assertEquals(7.0, eval("1 + 2 * 3", 0.0), 1.0e-9);
        assertEquals(-4.0, eval("-(1 + 3)", 0.0), 1.0e-9);
        // Names are case-insensitive: at time 3 the test 3 > 1 holds, and the result 3 is
        // q.life_time.
        assertEquals(3.0, eval("Q.Anim_Time > 1 ? q.life_time : 0", 3.0), 1.0e-9);
        assertEquals(0.0, eval("query.anim_time > 1 ? 5 : 0", 0.5), 1.0e-9);
        // lerp(0, 4, 0.5) = 2, clamped to 1; the unset variable adds 0.
        assertEquals(1.0, eval("math.clamp(math.lerp(0, 4, query.anim_time), 0, 1) + variable.unset", 0.5), 1.0e-9);
        // Angles are in degrees: cos(180) = -1.
        assertEquals(-1.0, eval("math.cos(180) * math.abs(-1)", 0.0), 1.0e-9);
        assertEquals(Math.PI, eval("math.pi", 0.0), 1.0e-9);
        // An unclosed call and an unknown function both fail in parse, before any eval.
        assertThrows(IllegalArgumentException.class, () -> Molang.parse("math.sin(1"));
        assertThrows(IllegalArgumentException.class, () -> Molang.parse("math.nope(1)"));
    }
}
