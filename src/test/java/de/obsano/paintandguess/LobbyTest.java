/*
 * Tests the lobby side of the app end to end: MainActivity and GameService run under Robolectric
 * while the WebSocket server and peers from GameTestBase play the other side. Each test uses await
 * until posted UI work has run, then reads views by id and the rows of a RecyclerView by tag. A
 * refusal or a lost connection is checked through the Intent the game screen starts back to
 * StartActivity, and its reason extra.
 */
package de.obsano.paintandguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Log in, waiting, player list, connection lost, leave and come back. */
public class LobbyTest extends GameTestBase {

    /**
     * The exact text the server sends with WAIT; the overlay is expected to show it unchanged.
     */
    private static final String WAITING = "Waiting for more players to join...";

    @Test
    public void loginShowsTheWaitingOverlay() {
        View screen = startGame("Anna").getWindow().getDecorView();
        // With one player the server is below its three-player minimum, so LOGIN is followed by
        // WAIT.
        await("WAIT", () -> text(screen, R.id.tvOverlay).equals(WAITING));
        assertTrue(shown(screen, R.id.overlay));
    }

    @Test
    public void nameInUseReturnsToStart() throws Exception {
        // The peer holds the name first, so the server answers the app's LOGIN for it with false.
        peer("Anna");
        createService();
        assertReturnsToStartForName("Anna");
    }

    @Test
    public void emptyNameReturnsToStart() throws Exception {
        createService();
        // The empty name is tried only once the service's socket has reached the server, so the
        // screen opens with the connection already up.
        await("socket open", () -> server.getConnections().size() == 1);
        Thread.sleep(300);
        assertReturnsToStartForName("");
    }

    private void assertReturnsToStartForName(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("name", name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // peekNextStartedActivity leaves the Intent queued, so the next line can still take it
        // with getNextStartedActivity.
        await("return to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ServiceCallbacks.USERNAME_NOT_AVAILABLE, started.getIntExtra("reason", 0));
        assertTrue(activity.isFinishing());
        assertFalse(service.get().isLoggedIn());
    }

    @Test
    public void waitDeactivatesTheRound() throws Exception {
        // Bob, Dora and Carl make three players, so Carl's login starts a round at once and the
        // new-round overlay appears.
        View screen = guesserScreen();
        Peer bob = peers.get(0);
        await("new round", () -> shown(screen, R.id.newRound_overlay));

        // Two players remain, below the minimum, so the server's onClose cancels the round's
        // timers and broadcasts WAIT.
        bob.closeBlocking();
        await("WAIT", () -> shown(screen, R.id.overlay));
        assertEquals(WAITING, text(screen, R.id.tvOverlay));
        assertFalse(shown(screen, R.id.newRound_overlay));
        assertFalse(shown(screen, R.id.bottom_g));
        assertFalse(screen.findViewById(R.id.btn_players).isEnabled());
    }

    @Test
    public void playerListShowsPlayersAndSlidesAway() throws Exception {
        View screen = guesserScreen();
        RecyclerView list = screen.findViewById(R.id.list_players);
        // Carl's login sends UPDATE_PLAYERS once before newRound picks a drawer and again after,
        // so three rows alone could still be the list without the drawer icon.
        await("drawer in list", () -> list.getChildCount() == 3
                && shown(list.getChildAt(0), R.id.iv_player_item_image));

        String[] names = {"Bob", "Dora", "Carl"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewWithTag("tv_player_item_name");
            assertEquals(names[i], name.getText().toString());
            assertEquals(i == 2 ? screen.getResources().getColor(R.color.colorAccent) : Color.WHITE,
                    name.getCurrentTextColor());
            assertEquals("0", ((TextView) row.findViewWithTag("tv_player_item_points")).getText().toString());
            // Bob joined first and the server picks drawers in join order from turn 0, so only the
            // first row carries the icon, and only Carl's own row uses the accent colour.
            assertEquals(i == 0, shown(row, R.id.iv_player_item_image));
        }
        assertEquals("3 Players [0/2]", text(screen, R.id.btn_players));
        assertEquals("[3/3 Players]", text(screen, R.id.tv_playercount));

        screen.findViewById(R.id.btn_players).performClick();
        // Each click toggles the list; a second of looper time lets the animation finish before
        // visibility and alpha are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, list.getVisibility());
        screen.findViewById(R.id.btn_players).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.isShown());
        assertEquals(1f, list.getAlpha(), 0f);
    }

    @Test
    public void lostConnectionReturnsToStart() throws Exception {
        MainActivity activity = startGame("Anna");
        // Stopping the server drops the socket while the app is logged in, which the test expects
        // to be reported as CONNECTION_LOST.
        server.stop(1000);
        await("return to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ServiceCallbacks.CONNECTION_LOST, shadowOf(activity).getNextStartedActivity().getIntExtra("reason", 0));
    }

    @Test
    public void backStopsTheServiceQuietlyAndTheGameCanBeReopened() throws Exception {
        Peer bob = peer("Bob");
        MainActivity activity = startGame("Anna");

        // Opening StartActivity while the service is logged in is expected to skip straight to
        // MainActivity; the skipped Intent is reused to reopen the game.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent skipped = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skipped.getComponent().getClassName());
        assertTrue(start.isFinishing());
        View again = Robolectric.buildActivity(MainActivity.class, skipped).setup().get().getWindow().getDecorView();
        RecyclerView list = again.findViewById(R.id.list_players);
        await("player list", () -> list.getChildCount() == 2);
        assertEquals(WAITING, text(again, R.id.tvOverlay));
        assertTrue(shown(again, R.id.overlay));
        // Anna and Bob are only two players, so the reopened screen must still wait; Anna joined
        // second, so her own row is the second one.
        assertEquals("[2/3 Players]", text(again, R.id.tv_playercount));
        TextView own = list.getChildAt(1).findViewWithTag("tv_player_item_name");
        assertEquals(again.getResources().getColor(R.color.colorAccent), own.getCurrentTextColor());

        // Back must stop the service itself and, unlike a lost connection, start no activity.
        activity.onBackPressed();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        // The leave notification reaches Bob only once destroying the service has closed Anna's
        // socket.
        while (!bob.next("NOTIFICATION").getString("msg").equals("Anna left")) {
            // the notifications of who joined come first
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void backBeforeTheServiceConnectsLeavesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService then fails for GameService, so back has to finish the screen with no service
        // connected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GameService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceDestroyedDuringTheHandshakeNeverLogsIn() throws Exception {
        Peer bob = peer("Bob");
        bob.next("NOTIFICATION");
        createService().setPlayerName("Anna");
        service.destroy();
        service = null;
        peer("Dora");
        // An Anna joined sent before Dora's login would be read here instead of Dora joined.
        assertEquals("Dora joined", bob.next("NOTIFICATION").getString("msg"));
    }
}
