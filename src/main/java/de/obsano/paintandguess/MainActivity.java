/*
 * Runs the game screen as the view side of a bound GameService. onResume starts and binds the
 * service, and onServiceConnected registers this activity as its ServiceCallbacks and replays the
 * service's current state onto the screen; onPause unbinds again. After that the service pushes
 * changes through the callback methods, most of which wrap their view work in runOnUiThread so
 * they can be called from any thread. Player input goes the other way: guesses, color taps and
 * local strokes are passed to gameService. Three CountDownTimer fields drive the round, new-round
 * and end-round countdowns, and each is cancelled before it is replaced.
 */
package de.obsano.paintandguess;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ServiceConnection, ServiceCallbacks {

    //UI
    private SimpleDrawingView vDrawing;
    private TextView tvWord;
    private TextView tvSplash;
    private TextView tvOverlayPlayerCount;
    private Button btn_players;
    private EditText et_guess;

    /**
     * Splash animation, loaded once in onCreate and shared by showSplash (on tvSplash) and guessed
     * (on iv_splash).
     */
    private Animation animation;

    private RecyclerView.LayoutManager lm_playerlist;
    private PlayerView playerView;
    private RecyclerView.Adapter adapter_playerlist;

    /**
     * Backing list for the notification panel. The adapter holds an array copy, so every change
     * here must be followed by setmDataset with a fresh array and a notify call.
     */
    private ArrayList<Notification> notificationListData;
    private RecyclerView.LayoutManager lm_notlist;
    private NotificationView notificationView;
    private RecyclerView.Adapter adapter_notlist;

    /**
     * Round countdown; startTimer replaces it and deactivateUIelements cancels it.
     */
    private CountDownTimer cdt_round;
    /**
     * Countdown on the new-round overlay, cancelled whenever that overlay is hidden or restarted.
     */
    private CountDownTimer cdt_newRound;
    /**
     * Countdown on the end-round overlay, cancelled at the start of every endRound call.
     */
    private CountDownTimer cdt_endRound;

    //Others
    private GameService gameService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //hide ActionBar
        getSupportActionBar().hide();

        //init UI
        vDrawing = findViewById(R.id.simpleDrawingView);
        // Drawing stays disabled until activateUIelements enables it.
        vDrawing.setEnabled(false);
        tvSplash = findViewById(R.id.tvSplash);
        tvSplash.setVisibility(View.INVISIBLE);
        tvOverlayPlayerCount = findViewById(R.id.tv_playercount);
        tvWord = findViewById(R.id.tvWord);
        btn_players = findViewById(R.id.btn_players);

        et_guess = findViewById(R.id.etGuess);
        et_guess.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // The guess button is enabled only when the typed text has exactly as many
                // characters as the text shown in tvWord, for example both 5. Otherwise the text
                // turns red and the button is disabled.
                if(et_guess.getText().length() == tvWord.getText().length()){
                    et_guess.setTextColor(Color.WHITE);
                    findViewById(R.id.btnGuess).setEnabled(true);
                } else{
                    et_guess.setTextColor(Color.RED);
                    findViewById(R.id.btnGuess).setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {}
        });
        et_guess.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The GO action clicks the guess button only when the lengths match. Both paths
                // return true, so the editor action is consumed either way.
                if(et_guess.getText().length() == tvWord.getText().length()){
                    if(actionId == EditorInfo.IME_ACTION_GO){
                        findViewById(R.id.btnGuess).performClick();
                        return true;
                    }
                }
                return true;
            }
        });

        //init player list
        Player[] players = {};
        // Starts with an empty array. updatePlayers supplies the real one, and the "placeholder"
        // name is replaced in onServiceConnected.
        playerView = findViewById(R.id.list_players);
        playerView.setHasFixedSize(false);
        lm_playerlist = new LinearLayoutManager(this);
        playerView.setLayoutManager(lm_playerlist);
        adapter_playerlist = new PlayerAdapter(players, this, "placeholder");
        playerView.setAdapter(adapter_playerlist);

        //init notification list
        notificationListData = new ArrayList<>();
        notificationView = findViewById(R.id.list_notification);
        notificationView.setHasFixedSize(false);
        lm_notlist = new LinearLayoutManager(this);
        notificationView.setLayoutManager(lm_notlist);
        // The still empty list is copied into an array because the adapter takes an array, not the
        // list.
        Notification[] a = new Notification[notificationListData.size()];
        adapter_notlist = new NotificationAdapter(notificationListData.toArray(a), this);
        notificationView.setAdapter(adapter_notlist);

        //init animations
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spash_animation);
    }

    @Override
    protected void onResume() {
        Log.d("MAIN", "onResume()");
        //bind to service
        super.onResume();

        Log.d("MAIN", "Intent Name: "+getIntent().getStringExtra("name"));
        // Starting the service before binding keeps it alive after onPause unbinds. The player
        // name from the launching intent goes along as an extra.
        startService(new Intent(this, GameService.class).putExtra("name", getIntent().getStringExtra("name")));
        // Binding is asynchronous, so gameService stays null until onServiceConnected runs.
        bindService(new Intent(this, GameService.class), this, BIND_IMPORTANT);

    }

    @Override
    protected void onPause() {
        Log.d("MAIN", "onPause()");
        //unbind from service
        super.onPause();
        // This only unbinds; the started service keeps running until stopSelf is called in
        // onBackPressed.
        unbindService(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("MAIN", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Unbinding does not end a started service, so leaving by back stops it here once bound.
        if(gameService != null)
            gameService.stopSelf(); //destroy GameService
        super.onBackPressed();
    }

    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
        Log.d("MAIN", "onServiceConnected()");
        // Casts the binder to GameService.MyBinder to reach the local service instance.
        gameService = ((GameService.MyBinder) binder).getService();
        gameService.setCallbacks(this);

        // The name from the launching intent goes to both the service and the player list, so the
        // list can highlight this player.
        gameService.setPlayerName(getIntent().getStringExtra("name"));
        ((PlayerAdapter) adapter_playerlist).setPlayername(getIntent().getStringExtra("name"));

        //activate correctly
        changeMode(gameService.isDrawer());
        updateOverlay(gameService.isOverlayActive());
        updateOverlayMsg(gameService.getOverlayMsg());
        // Players, round overlays, word and guess result are replayed only once the service
        // reports being logged in.
        if(gameService.isLoggedIn()){
            updatePlayers(gameService.getPlayers());
            showNewRoundOverlay(gameService.isNewRoundOverlayActive());
            endRound(gameService.isEndRoundOverlayActive(), gameService.getEndRoundOverlayMsg());
            updateWord(gameService.getWord());
            guessed(gameService.isCorrect(), gameService.getWord());
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Unregisters this activity so the service stops calling into it. gameService is
        // dereferenced here, so onServiceConnected must have set it.
        gameService.setCallbacks(null); // unregister
        gameService = null;
    }


    @Override
    public void repaintBitmap() {
        // postInvalidate can be called from any thread and schedules a redraw of the drawing view.
        vDrawing.postInvalidate();
    }

    /**
     * Passes a local stroke segment from (x0,y0) to (x,y) to the service. It needs a bound
     * service, because gameService is used here without a null check.
     */
    public void handleLocalDrawing(float x0, float y0, float x, float y) {
        gameService.handleLocalDrawing(x0, y0, x, y);
    }

    @Override
    public void changeMode(boolean isDrawer) {
        Log.d("MAIN", "changeMode("+isDrawer+")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As drawer, the drawing bar shows, the guess bar hides, the keyboard closes and
                // the player list is hidden. As guesser only the two bars swap, and the player
                // list stays as it was.
                if(isDrawer){
                    findViewById(R.id.bottom_d).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_g).setVisibility(View.INVISIBLE);
                    hideSoftKeyboard(MainActivity.this);
                    findViewById(R.id.list_players).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.bottom_d).setVisibility(View.INVISIBLE);
                    findViewById(R.id.bottom_g).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void updateOverlay(boolean isVisible) {
        Log.d("MAIN", "updateOverlay("+isVisible+")");
        if(isVisible){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                }
            });
        } else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void updatePlayers(Player[] players) {
        // A null array is logged as 0 players and leaves the UI unchanged.
        Log.d("MAIN", "updatePlayers() ("+(players != null ? players.length : 0)+" players in Array)");
        if(players != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Counts the players marked correct, for the button label.
                    int correctGuessers = 0;

                    for (Player p : players){
                        if(p.isCorrect()){
                            correctGuessers+=1;
                        }
                    }

                    if(tvOverlayPlayerCount != null)
                        tvOverlayPlayerCount.setText("[" + players.length+"/3 Players]");
                    if(btn_players != null)
                        btn_players.setText(players.length + " Players ["+correctGuessers+"/"+(players.length -1 )+"]");
                    if(adapter_playerlist != null){
                        //update local data set
                        ((PlayerAdapter) adapter_playerlist).setmDataset(players);
                        //update listview
                        adapter_playerlist.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void updateOverlayMsg(final String msg) {
        Log.d("MAIN", "updateOverlayMsg("+msg+")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.tvOverlay)).setText(msg);
            }
        });
    }

    @Override
    public void returnToStart(int reason) {
        Log.d("MAIN", "returnToStart("+reason+")");
        //go back to start with given reason
        Intent i = new Intent(this, StartActivity.class);
        // Passes the reason code, such as USERNAME_NOT_AVAILABLE or CONNECTION_LOST, to
        // StartActivity. Finishing this activity keeps back from returning here.
        i.putExtra("reason", reason);
        startActivity(i);
        this.finish();
    }

    @Override
    public void showSplash(final String msg) {
        Log.d("MAIN", "showSplash("+msg+")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSplash.setText(msg);
                // Reuses the same animation object that guessed plays on iv_splash.
                tvSplash.startAnimation(animation);
            }
        });
    }

    @Override
    public void updateWord(final String word) {
        Log.d("MAIN", "updateWord("+word+")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvWord.setText(word);
            }
        });
    }

    @Override
    public void addNotification(final String msg) {
        Log.d("MAIN", "addNotification("+msg+")");
        // Only failures while posting are caught and logged. Exceptions inside the posted runnable
        // happen later on the UI thread and are not caught here.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //create and add notification object to array
                    final Notification not = new Notification(msg, 5000);
                    // The notification is shown by copying the whole list into a new array for the
                    // adapter.
                    notificationListData.add(not);
                    //update adapter with a fresh array
                    Notification[] a = new Notification[notificationListData.size()];
                    ((NotificationAdapter) adapter_notlist).setmDataset(notificationListData.toArray(a));
                    adapter_notlist.notifyDataSetChanged();

                    //remove notification after five seconds
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //remove notification from array
                            notificationListData.remove(not);
                            //update adapter with a fresh array
                            Notification[] a = new Notification[notificationListData.size()];
                            ((NotificationAdapter) adapter_notlist).setmDataset(notificationListData.toArray(a));
                            adapter_notlist.notifyItemRemoved(0);
                        }
                    }, 5000);
                }
            });
        }catch (Exception e){
            Log.d("MAIN", "failed handling notification");
            Log.d("MAIN", e.getMessage());
        }
    }

    @Override
    public void deactivateUIelements() {
        Log.d("MAIN", "deactivateUIelements()");

        // The view changes run on the main thread, while clearLocalBitmap below runs at once on
        // the calling thread.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              btn_players.setEnabled(false);
                              vDrawing.setEnabled(false);
                              findViewById(R.id.bottom_d).setVisibility(View.INVISIBLE);
                              findViewById(R.id.bottom_g).setVisibility(View.INVISIBLE);
                              hideSoftKeyboard(MainActivity.this);
                              // Stops the round countdown, so the timer text keeps its last value.
                              if(cdt_round!=null){
                                  cdt_round.cancel();
                              }
                          }
                      });
        // The bitmap is not cleared while the service is unbound.
        if(gameService != null)
            gameService.clearLocalBitmap();

    }

    @Override
    public void activateUIelements() {
        Log.d("MAIN", "activateUIelements()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the button and the drawing view are re-enabled. The bottom bars are shown
                // again by changeMode, not here.
                btn_players.setEnabled(true);
                vDrawing.setEnabled(true);
            }
        });
    }

    @Override
    public void showNewRoundOverlay(final boolean visible){
        Log.d("MAIN", "showNewRoundOverlay("+visible+")");
        if(visible){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.tvNewRound_timer)).setText("3.0");
                    // The label starts at "3.0" to match the 3000 ms countdown below.
                    findViewById(R.id.newRound_overlay).setVisibility(View.VISIBLE);

                    //If GameService is connected
                    if(gameService != null) {
                        // The role label keeps its previous text while the service is not bound.
                        if(gameService.isDrawer()) {
                            ((TextView) findViewById(R.id.tvNewRound_role)).setText("DRAW");
                        }else{
                            ((TextView) findViewById(R.id.tvNewRound_role)).setText("GUESS");
                        }
                    }

                    //start a 3 second countdown, replacing any earlier one
                    if(cdt_newRound != null)
                        cdt_newRound.cancel();
                    // Because the timer is created inside the runnable, its ticks arrive on the
                    // main thread every 100 ms.
                    cdt_newRound = new CountDownTimer(3000, 100){
                        @Override
                        public void onTick(long l) {
                            // Integer division keeps whole tenths. For example, l = 2345 gives
                            // 2345/100 = 23, then 23/10 as a float = 2.3, shown as "2.3".
                            String s ="" + ((float)(Math.round(l/100))/10);

                            ((TextView)findViewById(R.id.tvNewRound_timer)).setText(s);
                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();

                }
            });
        } else{
            // The countdown is cancelled on the calling thread before the overlay is hidden on the
            // main thread.
            if(cdt_newRound != null)
                cdt_newRound.cancel();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.newRound_overlay).setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void startTimer(final int roundTime) {
        Log.d("MAIN", "startTimer("+roundTime+")");
        // The old countdown is cancelled on the calling thread; the new one is built on the main
        // thread.
        if(cdt_round != null){
            cdt_round.cancel();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.tvTimer)).setText(""+roundTime);

                // roundTime is in seconds. For example, 60 gives 60000 ms with a tick every 100
                // ms.
                cdt_round = new CountDownTimer(roundTime*1000, 100){
                    @Override
                    public void onTick(long l) {
                        String s;
                        // In the last ten seconds the timer turns red and shows tenths, so l =
                        // 9876 gives "9.8". Above that it is white with whole seconds, so l =
                        // 15678 gives 15678/1000 = 15.
                        if(l<=10000){
                            ((TextView)findViewById(R.id.tvTimer)).setTextColor(Color.RED);
                            s =""+ ((float)(Math.round(l/100))/10);
                        }else{
                            ((TextView)findViewById(R.id.tvTimer)).setTextColor(Color.WHITE);
                            s = ""+(Math.round(l/1000));
                        }
                        ((TextView)findViewById(R.id.tvTimer)).setText(s);
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();
            }
        });

    }

    @Override
    public void guessed(boolean correct, String word){
        Log.d("MAIN", "guessed("+correct+", "+word+")");
        // A false result changes nothing. A correct guess hides the guess bar, closes the
        // keyboard, plays the splash on iv_splash and shows the word.
        if(correct){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.bottom_g).setVisibility(View.INVISIBLE);
                    hideSoftKeyboard(MainActivity.this);

                    findViewById(R.id.iv_splash).startAnimation(animation);
                }
            });
            // Called outside the runnable because updateWord posts its own UI work.
            updateWord(word);
        }
    }

    @Override
    public void endRound(final boolean visible, final String msg){
        Log.d("MAIN", "endRound("+visible+", "+msg+")");
        // Any previous end-round countdown is stopped, whether the overlay is being shown or
        // hidden.
        if(cdt_endRound != null){
            cdt_endRound.cancel();
        }

        if(visible){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.tvEndRound_message)).setText(msg);
                    ((TextView)findViewById(R.id.tvEndRound_timer)).setText("3");
                    findViewById(R.id.endRound_overlay).setVisibility(View.VISIBLE);


                    //start a 7 second countdown
                    cdt_endRound = new CountDownTimer(7000, 100){
                        @Override
                        public void onTick(long l) {
                            // One-decimal seconds, computed as in showNewRoundOverlay; for
                            // example, l = 6543 gives "6.5".
                            String s ="" + ((float)(Math.round(l/100))/10);

                            ((TextView)findViewById(R.id.tvEndRound_timer)).setText(s);
                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();

                }
            });

        } else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.endRound_overlay).setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public Bitmap getBitmap(){
        // Returns null while no service is bound.
        if(gameService!=null){
            return gameService.getBitmap();
        }else{
            return null;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the window token of the focused view; with no focused
        // view nothing happens.
        View focus = activity.getCurrentFocus();
        if(focus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    focus.getWindowToken(), 0);
        }
    }

    public void changeColor(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_pressed));

        // The color comes from the tapped view's tag, which must be a string Color.parseColor
        // accepts, such as "#FF0000", or parseColor throws. Non-string tags are ignored, and so is
        // the tap while the service is unbound.
        Object o = view.getTag();

        if(o instanceof String){
            if(gameService != null){
                gameService.setActiveColor(Color.parseColor((String)o));
            }
        }
    }

    public void togglePlayerList(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_pressed));

        Log.d("MAIN", "togglePlayerList()");
        final RecyclerView playerList = findViewById(R.id.list_players);



        // isShown is true only if the list and all of its parents are visible.
        if(playerList.isShown()){
            // Slides the list right by its own width while fading it out, then sets it GONE once
            // the animation ends.
            playerList.animate()
                    .translationX(playerList.getWidth())
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playerList.setVisibility(View.GONE);
                        }
                    });
        } else{
            // The list is made visible before animating, so the slide back to x = 0 and the
            // fade-in can be seen.
            playerList.setVisibility(View.VISIBLE);

            playerList.animate()
                    .translationX(0.0f)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playerList.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }


    public void guess(View view) {
        // The guess is read and trimmed. Only texts longer than one character are sent, and the
        // field is cleared only after the guess goes to a bound service.
        String s = ("" + ((EditText)(findViewById(R.id.etGuess))).getText()).trim();

        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_pressed));


        if(s.length() > 1){
            if(gameService != null){
                gameService.guess(s);
                ((EditText)(findViewById(R.id.etGuess))).setText("");
            }
        }
    }
}
