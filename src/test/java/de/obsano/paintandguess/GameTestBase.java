package de.obsano.paintandguess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.StandInGameServer;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app against the stand-in game server on this machine (game.example is pointed here by
 * the test JVM's hosts file). Android's part, creating GameService and handing its binder to
 * bindService, is done with Robolectric's API as the host would do it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    static final int ROUND_SECONDS = 6;

    StandInGameServer server;
    ServiceController<GameService> service;
    final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInGameServer(StandInGameServer.PORT, ROUND_SECONDS);
        server.start();
        for (int tries = 0; tries < 50; tries++) {
            Peer probe = new Peer();
            if (probe.connectBlocking(5, TimeUnit.SECONDS)) {
                probe.closeBlocking();
                return;
            }
            Thread.sleep(100);
        }
    }

    @After
    public void stopServer() throws Exception {
        if (service != null) service.destroy();
        for (Peer peer : peers) peer.closeBlocking();
        server.stop(1000);
    }

    /** Creates GameService and makes bindService hand out its binder. */
    GameService createService() {
        service = Robolectric.buildService(GameService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GameService.class), service.get().getmBinder());
        return service.get();
    }

    /** Opens the game screen for the name, as StartActivity.startGame does, and waits for LOGIN. */
    MainActivity startGame(String name) {
        createService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.putExtra("name", name))
                .setup().get();
        await("login", () -> service.get().isLoggedIn());
        return activity;
    }

    /** Bob and Dora join first, so Bob draws the first round and the app, as Carl, guesses. */
    View guesserScreen() throws Exception {
        peer("Bob");
        peer("Dora");
        return startGame("Carl").getWindow().getDecorView();
    }

    Peer peer(String name) throws Exception {
        Peer peer = new Peer();
        peers.add(peer);
        peer.connectBlocking(5, TimeUnit.SECONDS);
        peer.send(new JSONObject().put("cmd", "LOGIN").put("data", name).toString());
        peer.next("LOGIN");
        return peer;
    }

    /** Runs the main looper until the condition holds, as the app's posted UI work arrives. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Another player: a plain WebSocket client that keeps what the server sends it. */
    static class Peer extends WebSocketClient {
        final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Peer() throws Exception {
            super(new URI("ws://localhost:" + StandInGameServer.PORT));
        }

        /** The next message with this command; earlier other ones are dropped. */
        JSONObject next(String cmd) throws Exception {
            while (true) {
                JSONObject message = received.poll(15, TimeUnit.SECONDS);
                if (message == null) throw new AssertionError("no " + cmd + " arrived");
                if (message.getString("cmd").equals(cmd)) return message;
            }
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
