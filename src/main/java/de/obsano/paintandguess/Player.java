package de.obsano.paintandguess;

/**
 * One player of the game as UPDATE_PLAYERS lists it. The natural order is a score list: highest
 * points first.
 */
public class Player implements Comparable<Player> {

    private final boolean drawer;
    private final String name;
    private final boolean correct;
    private final int points;
    private final boolean waiting;

    public Player(boolean drawer, String name, boolean correct, int points, boolean waiting) {
        this.drawer = drawer;
        this.name = name;
        this.correct = correct;
        this.points = points;
        this.waiting = waiting;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public boolean isDrawer() {
        return drawer;
    }

    public boolean isCorrect() {
        return correct;
    }

    @Override
    public int compareTo(Player other) {
        return Integer.compare(other.points, points);
    }
}
