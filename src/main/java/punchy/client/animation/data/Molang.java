/*
 * Parses Molang text with recursive descent into a tree of Expr lambdas, one method per precedence
 * level from ternary down to primary, and each level calls the next tighter one. The source is
 * lowercased once, and pos is a cursor that all parse methods advance, so every parse uses a new
 * instance. fold turns any subtree with only constant parts into a Const while parsing; Keyframe
 * relies on this to tell whether a channel is fixed. Evaluation later just calls eval with the
 * time.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small Molang evaluator for keyframe values: numbers, {@code + - * /}, unary minus and not,
 * comparisons, {@code && ||}, the ternary {@code ?:}, parentheses, {@code math.*} functions
 * (angles in degrees, as in Molang) and the clip's time as {@code query.anim_time} or
 * {@code query.life_time} ({@code q.} for short). Any other variable or query reads 0, as an unset
 * one does in Molang. Molang is case-insensitive.
 */
final class Molang {

    /** A parsed expression over the evaluation time. */
    interface Expr {
        double eval(double time);
    }

    /** An expression that does not depend on the time. */
    record Const(double value) implements Expr {
        @Override
        public double eval(double time) {
            return value;
        }
    }

    /**
     * The only leaf that reads the time; it is not a Const, so fold never collapses an expression
     * that uses it.
     */
    private static final Expr TIME = time -> time;

    private final String src;
    private int pos;

    private Molang(String src) {
        this.src = src;
    }

    /** Parses {@code source}; throws IllegalArgumentException when it is not a valid expression. */
    static Expr parse(String source) {
        // Lowercasing first lets the name switches match lower-case cases only, and it turns an
        // exponent "E" into the 'e' that number checks for.
        Molang parser = new Molang(source.toLowerCase(Locale.ROOT));
        Expr expr = parser.ternary();
        parser.skip();
        // A single trailing statement end is allowed.
        if (parser.eat(";")) {
            parser.skip();
        }
        // Anything left over is an error; "1 2" fails at '2'.
        if (parser.pos < parser.src.length()) {
            throw parser.error("unexpected '" + parser.src.charAt(parser.pos) + "'");
        }
        return expr;
    }

    private Expr ternary() {
        Expr condition = or();
        if (!eat("?")) {
            return condition;
        }
        // Parsing the branches with ternary makes the operator right-associative: "a ? b : c ? d :
        // e" groups as "a ? b : (c ? d : e)".
        Expr then = ternary();
        // Molang's binary "a ? b" gives 0 when a is false.
        Expr otherwise = eat(":") ? ternary() : new Const(0.0);
        // Once not folded, each eval computes the condition and then only the chosen branch.
        return fold(t -> condition.eval(t) != 0.0 ? then.eval(t) : otherwise.eval(t), condition, then, otherwise);
    }

    private Expr or() {
        Expr left = and();
        while (eat("||")) {
            Expr a = left;
            Expr b = and();
            // Short-circuits, and always yields 1 or 0.
            left = fold(t -> a.eval(t) != 0.0 || b.eval(t) != 0.0 ? 1.0 : 0.0, a, b);
        }
        return left;
    }

    private Expr and() {
        Expr left = equality();
        while (eat("&&")) {
            Expr a = left;
            Expr b = equality();
            left = fold(t -> a.eval(t) != 0.0 && b.eval(t) != 0.0 ? 1.0 : 0.0, a, b);
        }
        return left;
    }

    private Expr equality() {
        Expr left = comparison();
        while (true) {
            Expr a = left;
            if (eat("==")) {
                Expr b = comparison();
                // Compares doubles exactly, so 0.1 + 0.2 == 0.3 gives 0.
                left = fold(t -> a.eval(t) == b.eval(t) ? 1.0 : 0.0, a, b);
            } else if (eat("!=")) {
                Expr b = comparison();
                left = fold(t -> a.eval(t) != b.eval(t) ? 1.0 : 0.0, a, b);
            } else {
                return left;
            }
        }
    }

    private Expr comparison() {
        Expr left = additive();
        while (true) {
            Expr a = left;
            // Two-character operators are tried first; otherwise eat("<") would take the first
            // half of "<=" and the '=' left behind would fail.
            if (eat("<=")) {
                Expr b = additive();
                left = fold(t -> a.eval(t) <= b.eval(t) ? 1.0 : 0.0, a, b);
            } else if (eat(">=")) {
                Expr b = additive();
                left = fold(t -> a.eval(t) >= b.eval(t) ? 1.0 : 0.0, a, b);
            } else if (eat("<")) {
                Expr b = additive();
                left = fold(t -> a.eval(t) < b.eval(t) ? 1.0 : 0.0, a, b);
            } else if (eat(">")) {
                Expr b = additive();
                left = fold(t -> a.eval(t) > b.eval(t) ? 1.0 : 0.0, a, b);
            } else {
                return left;
            }
        }
    }

    private Expr additive() {
        Expr left = term();
        while (true) {
            Expr a = left;
            if (eat("+")) {
                Expr b = term();
                left = fold(t -> a.eval(t) + b.eval(t), a, b);
            } else if (peek('-')) {
                pos++;
                Expr b = term();
                left = fold(t -> a.eval(t) - b.eval(t), a, b);
            } else {
                return left;
            }
        }
    }

    private Expr term() {
        Expr left = unary();
        while (true) {
            Expr a = left;
            if (eat("*")) {
                Expr b = unary();
                left = fold(t -> a.eval(t) * b.eval(t), a, b);
            } else if (eat("/")) {
                Expr b = unary();
                // Division by zero yields infinity or NaN here; Keyframe's channel turns that into
                // 0.
                left = fold(t -> a.eval(t) / b.eval(t), a, b);
            } else {
                return left;
            }
        }
    }

    private Expr unary() {
        // Unary minus binds tighter than * and /, and the recursion allows "--1", which is 1.
        if (peek('-')) {
            pos++;
            Expr a = unary();
            return fold(t -> -a.eval(t), a);
        }
        if (eat("+")) {
            return unary();
        }
        // An operand that begins with "!=" is not read as a not; it goes on to primary and fails
        // there.
        if (peek('!') && !src.startsWith("!=", pos)) {
            pos++;
            Expr a = unary();
            return fold(t -> a.eval(t) == 0.0 ? 1.0 : 0.0, a);
        }
        return primary();
    }

    private Expr primary() {
        skip();
        if (pos >= src.length()) {
            throw error("expression ends early");
        }
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Expr inner = ternary();
            expect(")");
            return inner;
        }
        if (c == '\'') {
            // Strings only appear as arguments of queries, which read 0.
            int end = src.indexOf('\'', pos + 1);
            if (end < 0) {
                throw error("unclosed string");
            }
            pos = end + 1;
            return new Const(0.0);
        }
        // A leading '.' starts a number, so ".5" parses as 0.5.
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        if (Character.isLetter(c) || c == '_') {
            return name();
        }
        throw error("unexpected '" + c + "'");
    }

    private Expr number() {
        int start = pos;
        // Digits and dots are taken greedily, so "1.2.3" reaches parseDouble and fails as a bad
        // number.
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < src.length() && src.charAt(pos) == 'e') {
            // The exponent is kept only when digits follow it: "1e-3" gives 0.001, while "2e"
            // rolls back to just "2" and the leftover 'e' then fails.
            int mark = pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = mark;
            }
        }
        String text = src.substring(start, pos);
        // A float suffix ("1.5f") is allowed.
        if (pos < src.length() && src.charAt(pos) == 'f') {
            pos++;
        }
        try {
            return new Const(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            throw error("bad number '" + text + "'");
        }
    }

    private Expr name() {
        int start = pos;
        // Dots count as name characters, so "math.sin" and "query.anim_time" each form a single
        // token.
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '.')) {
            pos++;
        }
        String name = src.substring(start, pos);
        List<Expr> args = new ArrayList<>();
        // Parentheses are parsed after any name, so "q.anim_time()" and "query.foo('x')" both
        // parse; arguments of names that are not math functions are dropped.
        boolean call = eat("(");
        if (call && !eat(")")) {
            do {
                args.add(ternary());
            } while (eat(","));
            expect(")");
        }
        switch (name) {
            case "query.anim_time", "q.anim_time", "query.life_time", "q.life_time":
                return TIME;
            case "math.pi":
                return new Const(Math.PI);
            default:
                break;
        }
        // Any name outside the cases above that does not start with "math." reads 0, whether or
        // not it was called with arguments.
        if (!name.startsWith("math.")) {
            // Variables and other queries are not tracked here; like unset ones they read 0.
            return new Const(0.0);
        }
        return function(name, args);
    }

    private Expr function(String name, List<Expr> args) {
        switch (name) {
            case "math.sin": {
                Expr a = arity(name, args, 1).get(0);
                // The argument is taken in degrees: math.sin(90) gives 1.
                return fold(t -> Math.sin(Math.toRadians(a.eval(t))), a);
            }
            case "math.cos": {
                Expr a = arity(name, args, 1).get(0);
                return fold(t -> Math.cos(Math.toRadians(a.eval(t))), a);
            }
            case "math.abs": {
                Expr a = arity(name, args, 1).get(0);
                return fold(t -> Math.abs(a.eval(t)), a);
            }
            case "math.sqrt": {
                Expr a = arity(name, args, 1).get(0);
                return fold(t -> Math.sqrt(a.eval(t)), a);
            }
            case "math.floor": {
                Expr a = arity(name, args, 1).get(0);
                return fold(t -> Math.floor(a.eval(t)), a);
            }
            case "math.ceil": {
                Expr a = arity(name, args, 1).get(0);
                return fold(t -> Math.ceil(a.eval(t)), a);
            }
            case "math.round": {
                Expr a = arity(name, args, 1).get(0);
                // Rounds half up: 2.5 gives 3 and -2.5 gives -2.
                return fold(t -> Math.floor(a.eval(t) + 0.5), a);
            }
            case "math.min": {
                Expr a = arity(name, args, 2).get(0);
                Expr b = args.get(1);
                return fold(t -> Math.min(a.eval(t), b.eval(t)), a, b);
            }
            case "math.max": {
                Expr a = arity(name, args, 2).get(0);
                Expr b = args.get(1);
                return fold(t -> Math.max(a.eval(t), b.eval(t)), a, b);
            }
            case "math.clamp": {
                Expr v = arity(name, args, 3).get(0);
                Expr lo = args.get(1);
                Expr hi = args.get(2);
                // When lo exceeds hi the result is lo; for example, clamp(5, 3, 1) gives 3.
                return fold(t -> Math.max(lo.eval(t), Math.min(hi.eval(t), v.eval(t))), v, lo, hi);
            }
            case "math.lerp": {
                Expr a = arity(name, args, 3).get(0);
                Expr b = args.get(1);
                Expr f = args.get(2);
                return fold(t -> {
                    double from = a.eval(t);
                    // The factor is not clamped, so lerp(0, 10, 2) gives 20.
                    return from + (b.eval(t) - from) * f.eval(t);
                }, a, b, f);
            }
            default:
                throw error("unknown function " + name);
        }
    }

    private List<Expr> arity(String name, List<Expr> args, int count) {
        if (args.size() != count) {
            // The count is checked before the callers read args by index, so their get calls stay
            // in range.
            throw error(name + " takes " + count + " argument(s)");
        }
        return args;
    }

    /** {@code expr} as a constant when every part is one, so constants are worked out once. */
    private static Expr fold(Expr expr, Expr... parts) {
        for (Expr part : parts) {
            if (!(part instanceof Const)) {
                return expr;
            }
        }
        // Evaluating at time 0 is valid because no part reads the time; "2 * 3" becomes Const 6.
        return new Const(expr.eval(0.0));
    }

    private boolean peek(char c) {
        skip();
        return pos < src.length() && src.charAt(pos) == c;
    }

    private boolean eat(String token) {
        skip();
        // Matches at the cursor only after whitespace is skipped, which is why longer operators
        // must be tried before their prefixes.
        if (src.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw error("expected '" + token + "'");
        }
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        // The position is an offset into the lowercased source, which is also the text the message
        // quotes.
        return new IllegalArgumentException("Molang \"" + src + "\": " + message + " at " + pos);
    }
}
