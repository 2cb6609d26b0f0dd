package de.obsano.paintandguess;

/**
 * A message in the notification list and how long it shows, in milliseconds.
 */
public class Notification {

    private final String text;
    private final long duration;

    public Notification(String text, long duration) {
        this.text = text;
        this.duration = duration;
    }

    public String getText() {
        return text;
    }
}
