/*
 * Plays whole rounds through the app with peers from GameTestBase, checking the drawer's and the
 * guesser's screens, the bitmap GameService keeps and the notification list. Native graphics mode
 * makes strokes paint real pixels, which the tests read back at (250, 250). With ROUND_SECONDS of
 * 6, the server gives 3 seconds of new-round countdown, 6 seconds of play and 7 seconds until the
 * next round.
 */
package de.obsano.paintandguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Round, drawing, guessing and notifications. The first round's word is "house". */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundTest extends GameTestBase {

    @Test
    public void roundRunsFromNewRoundToEnd() throws Exception {
        // Anna logs in before the peers, so she is first in join order and draws the first round.
        View screen = startGame("Anna").getWindow().getDecorView();
        peer("Bob");
        peer("Dora");

        await("new round", () -> shown(screen, R.id.newRound_overlay));
        assertEquals("DRAW", text(screen, R.id.tvNewRound_role));
        assertEquals("house", text(screen, R.id.tvWord));
        assertFalse(shown(screen, R.id.overlay));

        // START_ROUND comes three seconds after NEW_ROUND, when the overlay gives way to the
        // drawing bar.
        await("start round", () -> shown(screen, R.id.bottom_d));
        assertFalse(shown(screen, R.id.newRound_overlay));
        assertFalse(shown(screen, R.id.bottom_g));
        assertTrue(screen.findViewById(R.id.simpleDrawingView).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView timer = screen.findViewById(R.id.tvTimer);
        // Two seconds into a six-second round about four remain; the pattern allows 3.x or 4.x for
        // the time spent before the idle.
        assertTrue(timer.getText().toString().matches("[34]\\.\\d"));
        assertEquals(Color.RED, timer.getCurrentTextColor());

        // With nobody guessing, the server ends the round 3 + 6 = 9 seconds after NEW_ROUND.
        await("end round", () -> shown(screen, R.id.endRound_overlay));
        assertEquals("The word was house", text(screen, R.id.tvEndRound_message));
        assertFalse(shown(screen, R.id.bottom_d));
        assertFalse(screen.findViewById(R.id.simpleDrawingView).isEnabled());
    }

    @Test
    public void drawerStrokeIsDrawnAndSentInThePickedColour() throws Exception {
        View screen = startGame("Anna").getWindow().getDecorView();
        Peer bob = peer("Bob");
        peer("Dora");
        await("start round", () -> shown(screen, R.id.bottom_d));

        // The red button's colour must reach both the local bitmap and the DRAW the server relays
        // to the other players; the stroke crosses mid-height from 20% to 80% of the width.
        screen.findViewById(R.id.btn_color_red).performClick();
        View board = screen.findViewById(R.id.simpleDrawingView);
        touch(board, MotionEvent.ACTION_DOWN, 0.2f);
        touch(board, MotionEvent.ACTION_MOVE, 0.8f);

        int red = Color.parseColor("#F44336");
        assertEquals(red, service.get().getBitmap().getPixel(250, 250));
        JSONObject draw = bob.next("DRAW").getJSONObject("draw");
        assertEquals(red, draw.getInt("color"));
        assertEquals(0.2, draw.getJSONObject("path").getDouble("startX"), 0.001);
        // Path ends travel as fractions of the board, not as pixels.
        assertEquals(0.8, draw.getJSONObject("path").getDouble("stopX"), 0.001);
    }

    @Test
    public void strokesFromTheDrawerStayUntilClear() throws Exception {
        Peer bob = peer("Bob");
        Peer dora = peer("Dora");
        GameService game = createService();
        game.setPlayerName("Carl");
        // The app runs only as the service here; Carl is third, so Bob draws, and START_ROUND on
        // Dora's queue marks guessing as open.
        dora.next("START_ROUND");

        bob.send("{\"cmd\":\"DRAW\",\"draw\":{\"color\":" + Color.BLUE
                + ",\"path\":{\"startX\":0.1,\"startY\":0.5,\"stopX\":0.9,\"stopY\":0.5}}}");
        await("stroke", () -> game.getBitmap().getPixel(250, 250) == Color.BLUE);
        // Both guessers are right, so the server ends the round at once, and END_ROUND alone
        // leaves the stroke in place.
        game.guess("house");
        dora.send("{\"cmd\":\"GUESS\",\"data\":\"house\"}");
        dora.next("END_ROUND");
        assertEquals(Color.BLUE, game.getBitmap().getPixel(250, 250));

        // CLEAR comes with the next NEW_ROUND, 7 seconds after END_ROUND.
        dora.next("CLEAR");
        await("clear", () -> game.getBitmap().getPixel(250, 250) == Color.TRANSPARENT);
    }

    @Test
    public void guessNeedsTheWordsLengthAndOnlyTheRightOneEndsGuessing() throws Exception {
        View screen = guesserScreen();
        EditText guess = screen.findViewById(R.id.etGuess);
        View guessButton = screen.findViewById(R.id.btnGuess);
        await("start round", () -> shown(screen, R.id.bottom_g));
        assertEquals("GUESS", text(screen, R.id.tvNewRound_role));
        assertEquals("_____", text(screen, R.id.tvWord));
        View board = screen.findViewById(R.id.simpleDrawingView);
        touch(board, MotionEvent.ACTION_DOWN, 0.2f);
        touch(board, MotionEvent.ACTION_MOVE, 0.8f);
        // A guesser's touches must leave the bitmap untouched.
        assertEquals(Color.TRANSPARENT, service.get().getBitmap().getPixel(250, 250));

        // A guess shorter than the word turns the field red and disables the button; any five
        // letters enable it, and sending empties the field.
        guess.setText("hous");
        assertEquals(Color.RED, guess.getCurrentTextColor());
        assertFalse(guessButton.isEnabled());
        guess.setText("mouse");
        assertTrue(guessButton.isEnabled());
        guessButton.performClick();
        assertEquals("", guess.getText().toString());

        // The first letter arrives as UPDATE_WORD halfway through play, 3 + 3 = 6 seconds after
        // NEW_ROUND, and the wrong guess has not hidden the guess bar.
        await("hint", () -> text(screen, R.id.tvWord).equals("h____"));
        assertTrue(shown(screen, R.id.bottom_g));

        // The server compares ignoring case, so HOUSE is right; the IME Go action is expected to
        // send it as the button does.
        guess.setText("HOUSE");
        guess.onEditorAction(EditorInfo.IME_ACTION_GO);
        await("right guess", () -> !shown(screen, R.id.bottom_g));
        assertEquals("house", text(screen, R.id.tvWord));
        RecyclerView list = screen.findViewById(R.id.list_players);
        // The right guess gives Carl 10 points and Bob 5, so Carl is expected on the top row with
        // his icon shown.
        await("done icon", () -> ((TextView) list.getChildAt(0).findViewWithTag("tv_player_item_name"))
                .getText().toString().equals("Carl"));
        assertTrue(shown(list.getChildAt(0), R.id.iv_player_item_image));
    }

    @Test
    public void notificationShowsForFiveSeconds() throws Exception {
        View screen = startGame("Anna").getWindow().getDecorView();
        RecyclerView list = screen.findViewById(R.id.list_notification);
        peer("Bob");
        // Anna's own join notification fills the first row and Bob's the second.
        await("notification", () -> list.getChildCount() == 2);
        TextView last = list.getChildAt(1).findViewWithTag("tv_notification_item_text");
        assertEquals("Bob joined", last.getText().toString());

        // Five seconds of looper time expire both notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Places an event at a fraction of the board's width and at half its height, so on a board 500
     * pixels wide 0.2 gives x = 100; the event is recycled after dispatch.
     */
    private static void touch(View board, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                fraction * board.getWidth(), 0.5f * board.getHeight(), 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}
