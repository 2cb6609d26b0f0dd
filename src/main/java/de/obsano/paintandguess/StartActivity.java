/*
 * Start screen where the player enters a name before moving to the game screen. The start button
 * is enabled and animated only while the name is longer than three characters. Each time the
 * screen resumes, it shows a message chosen by the intent's "reason" extra, then starts and binds
 * GameService. If the bound service reports a player who is already logged in, the screen skips
 * straight to MainActivity. The binding made in onResume is released in onPause.
 */
package de.obsano.paintandguess;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class StartActivity extends AppCompatActivity implements ServiceConnection {

    private EditText et_playername;
    private Animation btnAnimation;
    private Button btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSupportActionBar().hide();

        final TextView titleTV = findViewById(R.id.tv_title);
        et_playername = findViewById(R.id.et_playername);
        // The listener uses btnStart and btnAnimation, which are assigned further down. It only
        // fires on later edits, after both are set.
        et_playername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A name needs at least four characters: "Bob" keeps the button disabled, while
                // "Bobs" enables it. The animation restarts on every edit that stays above the
                // limit.
                if(s.length() > 3) {
                    btnStart.setEnabled(true);
                    btnStart.startAnimation(btnAnimation);
                } else {
                    btnStart.setEnabled(false);
                    btnStart.clearAnimation();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        String htmlTitle = "Paint<br>" +
                "<font color=\"#ffffff\">" +
                "and"+
                "</font>"+
                "<br>"+
                "Guess";
        titleTV.setText(Html.fromHtml(htmlTitle));
        btnAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);
        btnStart = findViewById(R.id.btn_start);
        // The button starts disabled because the watcher only reacts to edits, so it is not
        // checked before the first change.
        btnStart.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("START", "onResume()");

        // A missing "reason" extra reads as 0 and hides the message; only the
        // ServiceCallbacks reason codes show text.
        switch(getIntent().getIntExtra("reason", 0)){
            case ServiceCallbacks.USERNAME_NOT_AVAILABLE:
                findViewById(R.id.tv_start_msg).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_start_msg)).setText("Username already in use");
                break;
            case ServiceCallbacks.CONNECTION_LOST:
                findViewById(R.id.tv_start_msg).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_start_msg)).setText("Connection lost");
                break;
            default:
                findViewById(R.id.tv_start_msg).setVisibility(View.INVISIBLE);
        }

        // Starting the service as well as binding it keeps it running after the binding is dropped
        // in onPause.
        startService(new Intent(this, GameService.class));
        bindService(new Intent(this, GameService.class), this, BIND_IMPORTANT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(this);
    }

    /**
     * Start game Button hit
     */
    public void startGame(View v) {
        String playername = ((EditText)findViewById(R.id.et_playername)).getText().toString();
        Intent newActivity = new Intent(this, MainActivity.class);
        newActivity.putExtra("name", playername);
        startActivity(newActivity);
        // Finishing removes the start screen from the back stack, so going back from the game does
        // not return here.
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        GameService gs = ((GameService.MyBinder)service).getService();
        Log.d("START", "Check if player is already logged in: " + gs.isLoggedIn());
        // A player who is already logged in skips name entry; the "name" extra passes on the
        // service's name, which the game screen sets again.
        if(gs.isLoggedIn()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("name", gs.getPlayerName());
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
