/*
 * Stand-in for the game's server, which is not part of this project and is not rebuilt: a plain
 * WebSocket server on port 8123 that speaks the protocol as the app reads and writes it, so that
 * the app's own code runs here. Start it with an optional round length in seconds (default 60).
 */
package gameserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInGameServer extends WebSocketServer {

    public static final int PORT = 8123;
    private static final int MIN_PLAYERS = 3;
    /** Seconds of the client's new-round and end-round countdowns. */
    private static final int NEW_ROUND_DELAY = 3;
    private static final int END_ROUND_DELAY = 7;
    private static final String[] WORDS = {"house", "tree", "sun", "boat", "apple"};

    private static class Player {
        final WebSocket conn;
        final String name;
        int points;
        boolean correct;
        boolean waiting;

        Player(WebSocket conn, String name) {
            this.conn = conn;
            this.name = name;
        }
    }

    private final int roundSeconds;
    private final List<Player> players = new ArrayList<>();  // in join order
    private final List<ScheduledFuture<?>> roundTasks = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-round-timer");
        t.setDaemon(true);
        return t;
    });
    private boolean inRound = false;  // from NEW_ROUND until the next round or WAIT
    private boolean guessing = false; // from START_ROUND until END_ROUND
    private int turn = 0;
    private int rounds = 0;
    private Player drawer;
    private String word;

    public StandInGameServer(int port, int roundSeconds) {
        super(new InetSocketAddress(port));
        this.roundSeconds = roundSeconds;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new StandInGameServer(PORT, args.length > 0 ? Integer.parseInt(args[0]) : 60).start();
        System.out.println("Stand-in game server listening on port " + PORT);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            Player sender = conn.getAttachment();
            switch (json.getString("cmd")) {
                case "LOGIN":
                    login(conn, json.getString("data"));
                    break;
                case "DRAW":
                    if (sender != null && sender == drawer) {
                        for (Player p : players) {
                            if (p != sender) send(p.conn, message);
                        }
                    }
                    break;
                case "GUESS":
                    if (sender != null) guess(sender, json.getString("data"));
                    break;
            }
        } catch (JSONException e) {
            System.err.println("Stand-in game server: bad message " + message);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Player player = conn.getAttachment();
        if (player == null || !players.remove(player)) return;
        broadcastPlayers();
        broadcast(command("NOTIFICATION", "msg", player.name + " left"));
        if (players.size() < MIN_PLAYERS) waitForPlayers();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Stand-in game server: " + ex);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        timer.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    private void login(WebSocket conn, String name) {
        for (Player p : players) {
            if (p.name.equals(name) && p.conn != conn) {
                send(conn, command("LOGIN", "data", "false"));
                return;
            }
        }
        Player player = new Player(conn, name);
        player.waiting = inRound;
        // The app may send LOGIN twice when its name and the open socket arrive together.
        players.remove(conn.<Player>getAttachment());
        conn.setAttachment(player);
        players.add(player);
        send(conn, command("LOGIN", "data", "true"));
        broadcastPlayers();
        broadcast(command("NOTIFICATION", "msg", name + " joined"));
        if (inRound) return;
        if (players.size() < MIN_PLAYERS) waitForPlayers();
        else newRound();
    }

    private void guess(Player sender, String text) {
        if (!guessing || sender == drawer || sender.correct || sender.waiting) return;
        boolean right = text.equalsIgnoreCase(word);
        send(sender.conn, command("GUESS", "data", right, "word", right ? word : text));
        if (!right) return;
        sender.correct = true;
        sender.points += 10;
        drawer.points += 5;
        broadcastPlayers();
        broadcast(command("NOTIFICATION", "msg", sender.name + " guessed the word"));
        for (Player p : players) {
            if (p != drawer && !p.waiting && !p.correct) return;
        }
        endRound();
    }

    private void waitForPlayers() {
        cancelRoundTasks();
        inRound = false;
        guessing = false;
        drawer = null;
        broadcast(command("WAIT", "data", "Waiting for more players to join..."));
    }

    private void newRound() {
        cancelRoundTasks();
        inRound = true;
        guessing = false;
        for (Player p : players) {
            p.waiting = false;
            p.correct = false;
        }
        drawer = players.get(turn++ % players.size());
        word = WORDS[rounds++ % WORDS.length];
        broadcastPlayers();
        broadcast(command("CLEAR"));
        for (Player p : players) {
            boolean draws = p == drawer;
            send(p.conn, command("NEW_ROUND", "role", draws ? "drawer" : "guesser",
                    "time", roundSeconds, "word", draws ? word : hint(0)));
        }
        schedule(this::startRound, NEW_ROUND_DELAY * 1000L);
        schedule(this::halfTime, NEW_ROUND_DELAY * 1000L + roundSeconds * 500L);
        schedule(this::endRound, (NEW_ROUND_DELAY + roundSeconds) * 1000L);
    }

    private void startRound() {
        guessing = true;
        broadcast(command("START_ROUND"));
    }

    private void halfTime() {
        for (Player p : players) {
            if (p != drawer && !p.waiting && !p.correct) {
                send(p.conn, command("UPDATE_WORD", "data", hint(1)));
            }
        }
    }

    private void endRound() {
        cancelRoundTasks();
        guessing = false;
        broadcast(command("END_ROUND", "data", "The word was " + word));
        schedule(() -> {
            if (players.size() < MIN_PLAYERS) waitForPlayers();
            else newRound();
        }, END_ROUND_DELAY * 1000L);
    }

    /** The word with all but its first {@code shown} letters as "_". */
    private String hint(int shown) {
        StringBuilder hint = new StringBuilder(word.substring(0, shown));
        while (hint.length() < word.length()) hint.append('_');
        return hint.toString();
    }

    private void schedule(Runnable task, long delayMillis) {
        roundTasks.add(timer.schedule(() -> {
            synchronized (this) {
                task.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS));
    }

    private void cancelRoundTasks() {
        for (ScheduledFuture<?> task : roundTasks) task.cancel(false);
        roundTasks.clear();
    }

    private void broadcastPlayers() {
        JSONArray list = new JSONArray();
        for (Player p : players) {
            list.put(json("username", p.name, "drawer", p == drawer, "points", p.points,
                    "correct", p.correct, "waiting", p.waiting));
        }
        broadcast(command("UPDATE_PLAYERS", "data", list));
    }

    private void broadcast(JSONObject json) {
        for (Player p : players) send(p.conn, json);
    }

    /** Skips a connection that is closing; its player is removed by onClose. */
    private static void send(WebSocket conn, Object message) {
        if (conn.isOpen()) conn.send(message.toString());
    }

    private static JSONObject command(String cmd, Object... namesAndValues) {
        Object[] all = new Object[namesAndValues.length + 2];
        all[0] = "cmd";
        all[1] = cmd;
        System.arraycopy(namesAndValues, 0, all, 2, namesAndValues.length);
        return json(all);
    }

    private static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
