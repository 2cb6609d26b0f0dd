/*
 * Callbacks the game service calls to drive the screen: mode, overlays, players, word, timers,
 * notifications and round phases. The two int constants are reason codes passed to returnToStart.
 */
package de.obsano.paintandguess;

public interface ServiceCallbacks {

    int USERNAME_NOT_AVAILABLE = 10;
    int CONNECTION_LOST = 11;

    void repaintBitmap();
    void changeMode(boolean isDrawer);
    void updateOverlay(boolean isVisible);
    void updatePlayers(Player[] players);
    void updateOverlayMsg(String msg);
    void returnToStart(int reason);
    void showSplash(String msg);
    void updateWord(String word);
    void addNotification(String msg);
    void deactivateUIelements();
    void activateUIelements();
    void showNewRoundOverlay(boolean visible);
    void startTimer(int roundTime);
    void guessed(boolean correct, String word);
    void endRound(boolean visible, String msg);
}
