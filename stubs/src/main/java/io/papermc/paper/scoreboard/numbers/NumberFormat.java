package io.papermc.paper.scoreboard.numbers;

/** Stand-in for Paper's NumberFormat (no registry serves the Paper API): how an objective shows its scores. */
public final class NumberFormat {

    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {}

    /** Shows no score numbers. */
    public static NumberFormat blank() { return BLANK; }
}
