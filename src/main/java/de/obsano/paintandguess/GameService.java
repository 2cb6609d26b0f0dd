/*
 * Runs the client side of a networked drawing-and-guessing game as an Android service: it owns a
 * WebSocket to the game server, a 500×500 bitmap holding the shared drawing, and the current round
 * and overlay state. Server messages arrive in GameSocket.onMessage, update the fields and are
 * forwarded to the bound UI through ServiceCallbacks. The UI drives the other direction through
 * setPlayerName, handleLocalDrawing, guess and setActiveColor. Login needs both an open socket and
 * a non-empty name, and whichever of onOpen and setPlayerName comes last sends it. A close or
 * error resets the login state and stops the service.
 */
package de.obsano.paintandguess;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameService extends Service {

    /**
     * Side length in pixels of the square drawing bitmap. Stroke coordinates are fractions of the
     * board and are scaled by this only when drawn, so 0.5 lands at pixel 250.
     */
    private static final int drawBoardRes = 500;
    private static final String URI = "ws://game.example:8123";

    private final IBinder mBinder = new MyBinder();

    private Bitmap bitmap;                  // bitmap to draw images on
    private Canvas canvas;                  // and paint them on
    private Paint drawPaint;

    /**
     * Rebuilt from scratch by each UPDATE_PLAYERS message; getPlayers hands out arrays built from
     * it.
     */
    private ArrayList<Player> players;

    /**
     * Set by the bound UI and may be null, so every use checks it first and otherwise only logs.
     */
    private ServiceCallbacks serviceCallbacks;
    private WebSocketClient gameSocket;

    private String playerName = null;
    /**
     * Set by NEW_ROUND; local strokes are drawn and sent only while this is true.
     */
    private boolean isDrawer = false;
    /**
     * Taken from NEW_ROUND and handed to startTimer when START_ROUND arrives.
     */
    private int roundTime = 0;
    private String word;

    /**
     * These login and overlay flags mirror what has been pushed through serviceCallbacks, so a UI
     * that binds later can rebuild its view from the getters. The initial values describe the
     * state before login, which onClose and onError restore.
     */
    private boolean loggedIn = false;
    private boolean isOverlayActive = true;
    private String overlayMsg = "logging in...";
    private boolean isNewRoundOverlayActive = false;
    private boolean isEndRoundOverlayActive = false;
    private String endRoundOverlayMsg = "New Round starts in";
    /**
     * Result of the latest GUESS message, reset to false at each NEW_ROUND.
     */
    private boolean correct = false;
    /**
     * Color for strokes drawn on this device, sent along with each one.
     */
    private int activColor = Color.BLACK;

    private boolean restartOnDestroy = true; // gameSocket.close() will trigger onClose - restartOnDestroy decides if this sends the user back to start or not (manual closing = no restart)


    /**
     * Creates the transparent board and the paint before connecting, because DRAW messages can
     * arrive as soon as the socket opens and they need both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SERVICE", "onCreate()");

        bitmap = Bitmap.createBitmap(drawBoardRes, drawBoardRes, Bitmap.Config.ARGB_8888); // width, height
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);
        setupPaint();

        players = new ArrayList<Player>();

        // The connection starts as soon as the service is created, whether it was started or
        // bound.
        connectWebSocket(URI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SERVICE", "onBind()");
        return mBinder;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so there
     * is no automatic reconnect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE", "onStartCommand()");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("SERVICE", "onDestroy()");
        // Must be cleared before close() so that the onClose it triggers stops without sending the
        // user back to start. close(code) also ends a connection whose handshake is still in
        // progress.
        restartOnDestroy = false;
        gameSocket.close(CloseFrame.NORMAL);
        super.onDestroy();
    }

    /**
     * Builds the URI and starts the client. On a malformed URI it returns with gameSocket still
     * null, a case setPlayerName logs.
     */
    private void connectWebSocket(String URI) {
        Log.d("SERVICE(Websocket)", "Connect to Server " + URI);

        URI uri;
        try {
            uri = new URI(URI);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        gameSocket = new GameSocket(uri);
        // Java-WebSocket checks the connection at this interval in seconds and closes it when the
        // peer stops answering, which reaches onClose.
        gameSocket.setConnectionLostTimeout(10);
        // connect() returns at once and performs the handshake on the client's own thread; login
        // waits for onOpen.
        gameSocket.connect();

        Log.d("SERVICE(Websocket)", "Successful connected");
    }

    /**
     * One Paint is shared by local and remote strokes: round joins and caps on 5-pixel lines, with
     * the color set per stroke in drawLocalOnBitmap.
     */
    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5f);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Takes one line segment in board fractions from the UI. Input from a guesser is dropped, so
     * only the drawer changes the board. The stroke is drawn locally first and then sent unscaled,
     * so each receiver scales it to its own board.
     */
    public void handleLocalDrawing(float startX, float startY, float stopX, float stopY) {
        if (isDrawer) {
            drawLocalOnBitmap(startX, startY, stopX, stopY, activColor);
            sendDrawingToServer(startX, startY, stopX, stopY, activColor);
        }
    }

    /**
     * Scales fractions to pixels: a segment from (0.1, 0.2) to (0.3, 0.4) becomes (50, 100) to
     * (150, 200). The color is set on the shared Paint before every line because local and remote
     * strokes can differ.
     */
    private void drawLocalOnBitmap(float startX, float startY, float stopX, float stopY, int color) {
        drawPaint.setColor(color);
        canvas.drawLine(startX * drawBoardRes, startY * drawBoardRes, stopX * drawBoardRes, stopY * drawBoardRes, drawPaint);
        if (serviceCallbacks != null) serviceCallbacks.repaintBitmap();
    }



    private void sendDrawingToServer(float startX, float startY, float stopX, float stopY, int color) {
        // Strokes made while the socket is not open stay local and are not resent later.
        if (gameSocket.isOpen()) {
            try {
                // Builds {cmd: DRAW, draw: {color, path: {startX, startY, stopX, stopY}}}, the
                // same shape the DRAW case in onMessage reads back.
                JSONObject json = new JSONObject();
                json.put("cmd", "DRAW");

                json.put("draw", new JSONObject());
                json.getJSONObject("draw").put("color", color);

                json.getJSONObject("draw").put("path", new JSONObject());
                json.getJSONObject("draw").getJSONObject("path").put("startX", startX);
                json.getJSONObject("draw").getJSONObject("path").put("startY", startY);
                json.getJSONObject("draw").getJSONObject("path").put("stopX", stopX);
                json.getJSONObject("draw").getJSONObject("path").put("stopY", stopY);

                gameSocket.send(json.toString());
            }
            catch (Exception e) {
                Log.d("SERVICE", "JSON Error on building drawing object");
                Log.d("SERVICE", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Erases to transparent without telling the server; a CLEAR message from the server takes
     * effect here through this method.
     */
    public void clearLocalBitmap() {
        bitmap.eraseColor(Color.TRANSPARENT);
        if(serviceCallbacks != null) serviceCallbacks.repaintBitmap();
    }

    /**
     * A failure here returns the user to start with USERNAME_NOT_AVAILABLE, the code also used
     * for a missing name.
     */
    private void sendLoginJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "LOGIN");
            json.put("data", playerName);
            gameSocket.send(json.toString());
            Log.d("SERVICE", "send login request");
        }
        catch (Exception e) {
            Log.d("SERVICE", "playerLogin failed (Building message json, return to start)");
            Log.e("SERVICE", e.getLocalizedMessage());
            // USERNAME_NOT_AVAILABLE marks login problems; connection loss uses CONNECTION_LOST.
            if (serviceCallbacks != null) serviceCallbacks.returnToStart(ServiceCallbacks.USERNAME_NOT_AVAILABLE);
        }
    }


    // Setter & Getter
    public class MyBinder extends Binder {
        /**
         * Gives a bound client the service instance itself, so it can call the public methods
         * directly.
         */
        GameService getService() {
            return GameService.this;
        }
    }

    public void setCallbacks(ServiceCallbacks serviceCallbacks) {
        this.serviceCallbacks = serviceCallbacks;
    }

    /**
     * Stores the name even when no login is attempted. If the socket is not open yet, onOpen later
     * sends the login with this name; once logged in, a new name is kept but not sent.
     */
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
        if (! loggedIn) {
            Log.d("SERVICE", "try playLogin");
            if (gameSocket != null) {
                if (gameSocket.isOpen()) {
                    // An empty name returns the user to start only once the socket is open; before
                    // that, onOpen just logs and waits.
                    if (this.playerName == null || this.playerName.equals("")) {
                        Log.d("SERVICE", "playLogin failed (no playername given, return to start)");
                        if (serviceCallbacks != null) serviceCallbacks.returnToStart(ServiceCallbacks.USERNAME_NOT_AVAILABLE);
                    } else {
                        sendLoginJson();
                    }
                } else {
                    Log.d("SERVICE", "playLogin failed (websocket is not open yet)");
                }
            } else {
                Log.d("SERVICE", "playLogin failed (websocket is null)");
            }
        }

    }

    public void setActiveColor(int activColor) {
        this.activColor = activColor;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isDrawer() {
        return isDrawer;
    }

    public boolean isOverlayActive() { return isOverlayActive; }

    /**
     * Copies into a new array so callers iterate a snapshot while the socket thread may clear and
     * refill the list; the Player objects themselves are shared.
     */
    public Player[] getPlayers() {
        Player[] players = new Player[this.players.size()];
        for (int i = 0; i < this.players.size(); i++) {
            players[i] = this.players.get(i);
        }
        return players;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getOverlayMsg() {
        return overlayMsg;
    }

    public IBinder getmBinder() {
        return mBinder;
    }

    public String getWord() {
        return word;
    }

    public int getRoundTime() {
        return roundTime;
    }

    public boolean isNewRoundOverlayActive() {
        return isNewRoundOverlayActive;
    }

    public boolean isEndRoundOverlayActive() {
        return isEndRoundOverlayActive;
    }

    public String getEndRoundOverlayMsg() {
        return endRoundOverlayMsg;
    }

    public boolean isCorrect() {
        return correct;
    }

    /**
     * Sends the raw guess text. The verdict comes back as a GUESS message from the server and is
     * stored in correct.
     */
    public void guess(String guessString) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "GUESS");
            json.put("data", guessString);
            gameSocket.send(json.toString());
            Log.d("SERVICE", "send guess (" + guessString + ")");
        }
        catch (Exception e) {
            Log.d("SERVICE", "guessing failed (Building message json, return to start)");
            Log.e("SERVICE", "" + e.getLocalizedMessage());
        }
    }


    /**
     * Its callbacks run on the WebSocket client's own thread, not the Android main thread, and so
     * do the serviceCallbacks calls made from them.
     */
    private class GameSocket extends WebSocketClient {

        public GameSocket(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {

            Log.i("SERVICE(Websocket)", "Opened");
            // Covers a name set before the connection opened; with no name yet, login waits for
            // setPlayerName.
            if (! loggedIn) {
                Log.d("SERVICE", "try playLogin");
                if (playerName == null || playerName.equals("")) {
                    Log.d("SERVICE", "playLogin failed (no playname given yet)");
                } else {
                    sendLoginJson();
                }
            }

        }

        @Override
        public void onMessage(String message) {

            Log.d("SERVICE(Websocket)", "onMessage(" + message + ")");
            try {
                // Every message is a JSON object with a cmd field, and unknown commands fall
                // through the switch and are ignored. A missing or mistyped field throws
                // JSONException, which is only printed; any fields already assigned for that
                // message stay changed.
                JSONObject commandObj = new JSONObject(message);
                switch(commandObj.getString("cmd")) {

                    case "LOGIN":
                        Log.d("SERVICE", "LOGIN");
                        // Only the exact string "true" counts as success; any other value is
                        // handled as a rejected name.
                        if (commandObj.getString("data").equals("true")) {
                            Log.d("SERVICE", "LOGIN Success");
                            loggedIn = true;
                            isOverlayActive = true;
                            overlayMsg = "waiting for players to join...";
                            if (serviceCallbacks != null) {
                                serviceCallbacks.updateOverlay(true);
                                serviceCallbacks.updateOverlayMsg(overlayMsg);
                                serviceCallbacks.deactivateUIelements();
                            }
                            else {
                                Log.d("SERVICE", "serviceCallbacks is null");
                            }
                        } else {
                            Log.d("SERVICE", "LOGIN failure");
                            loggedIn = false;
                            isOverlayActive = true;
                            overlayMsg = "logging in...";
                            if (serviceCallbacks != null) serviceCallbacks.returnToStart(ServiceCallbacks.USERNAME_NOT_AVAILABLE);
                            else {
                                Log.d("SERVICE", "serviceCallbacks is null");
                            }
                            // Cleared before close() so that the onClose it triggers does not
                            // return to start a second time with CONNECTION_LOST.
                            restartOnDestroy = false;
                            gameSocket.close();
                            stopSelf();
                        }
                        break;

                    case "UPDATE_PLAYERS":
                        Log.d("SERVICE", "UPDATE_PLAYERS");
                        JSONArray jarray = commandObj.getJSONArray("data");
                        // The server sends the full list each time, so the old list is dropped
                        // first. A bad entry throws mid-loop and leaves only the entries before
                        // it.
                        players.clear();
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject object = jarray.getJSONObject(i);

                            String username = object.getString("username");
                            boolean drawer = object.getBoolean("drawer");
                            int points = object.getInt("points");
                            boolean correct = object.getBoolean("correct");
                            boolean waiting = object.getBoolean("waiting");

                            Log.d("SERVICE", "Add Player:" + drawer + username + correct + points);
                            players.add(new Player(drawer, username, correct, points, waiting));
                            // Keeps the list in Player's natural order, so getPlayers returns it
                            // sorted.
                            Collections.sort(players);
                        }
                        if (serviceCallbacks != null) serviceCallbacks.updatePlayers(getPlayers());
                        else {
                            Log.d("SERVICE", "serviceCallbacks is null");
                        }
                        break;

                    case "WAIT":
                        Log.d("SERVICE", "WAIT");
                        // Returns to the waiting screen: both round overlays are closed and the
                        // main overlay shows the text the server sent.
                        isEndRoundOverlayActive = false;
                        isNewRoundOverlayActive = false;
                        isOverlayActive = true;
                        overlayMsg = commandObj.getString("data");
                        if(serviceCallbacks != null) {
                            serviceCallbacks.updateOverlay(true);
                            serviceCallbacks.endRound(false, "default");
                            serviceCallbacks.showNewRoundOverlay(false);
                            serviceCallbacks.updateOverlayMsg(overlayMsg);
                            serviceCallbacks.deactivateUIelements();
                        }
                        else { Log.d("SERVICE", "serviceCallbacks is null");
                        }
                        break;

                    case "NEW_ROUND":
                        Log.d("SERVICE", "NEW_ROUND");

                        // A role other than drawer or guesser leaves isDrawer as it was in the
                        // previous round.
                        switch (commandObj.getString("role")) {
                            case "drawer":
                                isDrawer = true;
                                break;
                            case "guesser":
                                isDrawer = false;
                                break;
                        }

                        roundTime = commandObj.getInt("time");
                        word = commandObj.getString("word");

                        // The round is prepared but not playable yet: the new-round overlay shows
                        // the word, and input stays off until START_ROUND.
                        correct = false;
                        isOverlayActive = false;
                        isEndRoundOverlayActive = false;
                        isNewRoundOverlayActive = true;
                        if(serviceCallbacks != null) {
                            serviceCallbacks.showNewRoundOverlay(true);
                            serviceCallbacks.updateOverlay(false);
                            serviceCallbacks.updateWord(word);
                            serviceCallbacks.deactivateUIelements();
                            serviceCallbacks.endRound(false, "default");
                        }
                        else { Log.d("SERVICE", "serviceCallbacks is null"); }
                        break;


                    // Relies on NEW_ROUND having run first, since changeMode and startTimer use
                    // the isDrawer and roundTime values it stored.
                    case "START_ROUND":
                        Log.d("SERVICE", "START_ROUND");
                        isOverlayActive = false;
                        isEndRoundOverlayActive = false;
                        isNewRoundOverlayActive = false;
                        if(serviceCallbacks != null) {
                            serviceCallbacks.changeMode(isDrawer);
                            serviceCallbacks.activateUIelements();
                            serviceCallbacks.showNewRoundOverlay(false);
                            serviceCallbacks.startTimer(roundTime);
                        }
                        else { Log.d("SERVICE", "serviceCallbacks is null"); }
                        break;

                    case "UPDATE_WORD":
                        Log.d("SERVICE", "UPDATE_WORD");
                        // Replaces the shown word during a round and leaves the rest of the state
                        // alone.
                        word = commandObj.getString("data");
                        if(serviceCallbacks != null) { serviceCallbacks.updateWord(word); }
                        else { Log.d("SERVICE", "serviceCallbacks is null"); }
                        break;

                    case "DRAW":
                        // Applies a stroke from another player. Coordinates are board fractions
                        // and color is an ARGB int, as sendDrawingToServer writes them; isDrawer
                        // is not checked here.
                        int color = commandObj.getJSONObject("draw").getInt("color");
                        float startX = (float) commandObj.getJSONObject("draw").getJSONObject("path").getDouble("startX");
                        float startY = (float) commandObj.getJSONObject("draw").getJSONObject("path").getDouble("startY");
                        float stopX = (float) commandObj.getJSONObject("draw").getJSONObject("path").getDouble("stopX");
                        float stopY = (float) commandObj.getJSONObject("draw").getJSONObject("path").getDouble("stopY");
                        drawLocalOnBitmap(startX, startY, stopX, stopY, color);
                        if (serviceCallbacks != null) serviceCallbacks.repaintBitmap();
                        else {
                            Log.d("SERVICE", "serviceCallbacks is null");
                        }
                        break;

                    case "CLEAR":
                        Log.d("SERVICE", "CLEAR");
                        clearLocalBitmap();
                        if (serviceCallbacks != null) serviceCallbacks.repaintBitmap();
                        else {
                            Log.d("SERVICE", "serviceCallbacks is null");
                        }
                        break;

                    case "GUESS":
                        Log.d("SERVICE", "GUESS");
                        // data holds the verdict as a boolean and word holds the guessed text;
                        // both are passed to guessed.
                        correct = commandObj.getBoolean("data");
                        String guess = commandObj.getString("word");
                        if (serviceCallbacks != null) {
                            if (correct) {
                                serviceCallbacks.guessed(true, guess);
                            }
                            else {
                                serviceCallbacks.guessed(false, guess);
                            }
                        }
                        else {
                            Log.d("SERVICE", "serviceCallbacks is null");
                        }
                        break;

                    case "NOTIFICATION":
                        Log.d("SERVICE", "NOTIFICATION");
                        // Unlike the other commands, the text is read from msg, not data.
                        String notification = commandObj.getString("msg");
                        if(serviceCallbacks != null) { serviceCallbacks.addNotification(notification); }
                        else { Log.d("SERVICE", "serviceCallbacks is null");}
                        break;

                    case "END_ROUND":
                        Log.d("SERVICE", "END_ROUND");
                        // Only the end-round overlay is raised and isOverlayActive is left alone;
                        // the next WAIT or NEW_ROUND clears the flag again.
                        String endRoundMsg = commandObj.getString("data");
                        isEndRoundOverlayActive = true;
                        endRoundOverlayMsg = endRoundMsg;
                        if (serviceCallbacks != null){
                            serviceCallbacks.endRound(true, endRoundMsg);
                            serviceCallbacks.deactivateUIelements();
                        }
                        else {
                            Log.d("SERVICE", "serviceCallbacks is null");
                        }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i("SERVICE(Websocket)", "onClose(" + code + ", " + reason + ", " + remote + ")");
            // Resets the login state the same way for server, timeout and local closes.
            loggedIn = false;
            isOverlayActive = true;
            overlayMsg = "logging in...";
            // CONNECTION_LOST marks a lost connection. The service stops in both branches; only an
            // unplanned close sends the user to start.
            if (restartOnDestroy) {
                if (serviceCallbacks != null) serviceCallbacks.returnToStart(ServiceCallbacks.CONNECTION_LOST);
                stopSelf();
            } else {
                stopSelf();
            }
        }

        @Override
        public void onError(Exception ex) {
            // Returns the user to start with CONNECTION_LOST at once, then clears restartOnDestroy
            // so that an onClose following this error only stops the service and does not return
            // to start again.
            Log.i("SERVICE(Websocket)", "onError(" + ex.getMessage() + ")");
            loggedIn = false;
            isOverlayActive = true;
            overlayMsg = "logging in...";
            if (serviceCallbacks != null) serviceCallbacks.returnToStart(ServiceCallbacks.CONNECTION_LOST);
            restartOnDestroy = false;
            stopSelf();
        }
    }


}
