package io.papermc.paper.scoreboard.numbers;

/**
 * Stand-in for the server API type of this name, not the real one: how score numbers are shown.
 */
public interface NumberFormat {

    NumberFormat BLANK = new NumberFormat() {
        @Override
        public String toString() {
            return "blank";
        }
    };

    static NumberFormat blank() {
        return BLANK;
    }
}
