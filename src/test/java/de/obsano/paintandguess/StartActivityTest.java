/*
 * Checks StartActivity on its own: the start button needs a four-character name and passes it on
 * to MainActivity, and the reason extra chooses the message shown. The service is created first so
 * the screen has one to bind to.
 */
package de.obsano.paintandguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartActivityTest extends GameTestBase {

    @Test
    public void nameOfFourCharactersStartsTheGameWithIt() {
        createService();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.et_playername);

        // Three letters leave the button disabled; four enable it.
        name.setText("Bob");
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());

        name.setText("Anna");
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
        activity.findViewById(R.id.btn_start).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Anna", started.getStringExtra("name"));
        // Starting the game is expected to finish the start screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsWhyThePlayerCameBack() {
        createService();
        assertEquals("Username already in use", message(ServiceCallbacks.USERNAME_NOT_AVAILABLE));
        assertEquals("Connection lost", message(ServiceCallbacks.CONNECTION_LOST));
        // Without a reason extra the message view must stay hidden.
        assertFalse(shown(Robolectric.buildActivity(StartActivity.class).setup().get().getWindow().getDecorView(),
                R.id.tv_start_msg));
    }

    /**
     * Opens StartActivity with the given reason and returns the text its message view shows.
     */
    private static String message(int reason) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("reason", reason);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        return text(activity.getWindow().getDecorView(), R.id.tv_start_msg);
    }
}
