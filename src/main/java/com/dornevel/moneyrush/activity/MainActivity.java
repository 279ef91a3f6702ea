/*
 * Runs the game from one activity. It shows a splash, loads defaults and signs in through Google
 * Play Games and Plus. New users are registered with the game server. A Socket is then opened, and
 * its restore callback swaps the lobby fragment in. openFragment swaps the lobby and trade-room
 * fragments into one container, switches the looping music, updates the top bar and pushes onto a
 * screen stack that onBackPressed pops. Socket events reach the fragments through forwarding
 * methods that look each fragment up by tag and do nothing when it is absent.
 */
package com.dornevel.moneyrush.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.api.DefaultsRequest;
import com.dornevel.moneyrush.api.PurchaseRequest;
import com.dornevel.moneyrush.api.RegisterRequest;
import com.dornevel.moneyrush.api.Socket;
import com.dornevel.moneyrush.dialog.AllinDialog;
import com.dornevel.moneyrush.dialog.BigWinDialog;
import com.dornevel.moneyrush.dialog.DailyBonusDialog;
import com.dornevel.moneyrush.dialog.LvlupDialog;
import com.dornevel.moneyrush.dialog.MoneyDialog;
import com.dornevel.moneyrush.dialog.TutorialDialog;
import com.dornevel.moneyrush.dialog.YesNoDialog;
import com.dornevel.moneyrush.dto.Asset;
import com.dornevel.moneyrush.dto.Bet;
import com.dornevel.moneyrush.dto.Point;
import com.dornevel.moneyrush.dto.User;
import com.dornevel.moneyrush.fragment.LobbyFragment;
import com.dornevel.moneyrush.fragment.TradeFragment;
import com.dornevel.moneyrush.util.PrefConstants;
import com.dornevel.moneyrush.util.Sounds;
import com.dornevel.moneyrush.view.TopBar;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Most state is in public fields, so any code holding this activity can read and change the
 * assets, the bets, the user and the music player directly.
 */
public class MainActivity extends BillingActivity {

    //All assets
    public List<Asset> assets = new ArrayList<Asset>();

    //Bets currently open
    public List<Bet> activeBets = new ArrayList<Bet>();

    //Current opened asset
    public Asset currentAsset;

    /**
     * hideSplash removes the splash only once both flags are true; soundsReady turns true in the
     * Sounds ready listener.
     */
    public boolean soundsReady = false;
    public boolean dataReady = false;

    /**
     * These values are pushed on backStack and passed to TopBar.showScreen.
     */
    public enum Screen {LOBBY, TRADEROOM, TOP100}

    public AudioManager am;

    /**
     * Request code for Play Services resolution activities and error dialogs; onActivityResult
     * matches it to clear mResolvingError.
     */
    private final static int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Bundle key that carries mResolvingError across recreation, so a recreated activity does not
     * start a second resolution while one is still showing.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    private LobbyFragment lobby;
    private TradeFragment tradeRoom;

    private Screen currentScreen;

    /**
     * The looping music player currently in use; music holds the tag of its track, taken from
     * LobbyFragment.music or TradeFragment.music.
     */
    public MediaPlayer player;
    public Sounds sounds;
    public String music = "";

    private View splash;
    private TopBar topBar;
    private View loginButton;

    /**
     * Built anew by initGoogleAuth on each auth call and null before the first one, hence the null
     * checks around it.
     */
    private GoogleApiClient googleApiClient;

    public User user;

    private Socket socket;
    /**
     * True while a resolution activity or error dialog is up; auth and onStart skip connect
     * meanwhile, and onConnectionFailed ignores further failures.
     */
    private boolean mResolvingError;

    /**
     * Holds the screens opened so far, alongside the fragment manager's own back stack, so
     * onBackPressed can restore the top bar.
     */
    private Stack<Screen> backStack = new Stack<Screen>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        setContentView(R.layout.main);

        // Views must be found before auth can run, because showSplash and showConnectingText use
        // splash and loginButton.
        initControls();

        user = new User(this);

        // auth runs only from the Runnable handed to DefaultsRequest.
        new DefaultsRequest().perform(this, new Runnable() {
            public void run() {
                auth();
            }
        });

        // Restores the pending-resolution flag, so a resolution already showing before recreation
        // is not started again.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        checkDailyBonus();

        playBlick();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initAudio();

        // Sounds load alongside the rest; the listener sets soundsReady and tries to hide the
        // splash, which still waits for dataReady.
        sounds = new Sounds(this).prepare(new Sounds.ReadyListener() {

            @Override
            public void onReady() {
                soundsReady = true;
                hideSplash();
            }

        });

    }

    private void initAudio() {
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    public String getMusic() {
        return music;
    }

    /**
     * Slides the blick view across by the screen width in pixels, 500 ms per pass, repeating
     * forever after a 10 second start offset.
     */
    private void playBlick() {
        final View blick = findViewById(R.id.blick);

        final Animation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, getResources().getDisplayMetrics().widthPixels,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        animation.setStartOffset(10000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);

        // Posted to the main thread's queue, so the animation starts after the current onCreate
        // pass.
        new Handler().post(new Runnable() {

            public void run() {
                blick.startAnimation(animation);
            }
        });

    }

    /**
     * Keeps a streak in the prefs file using last_enter, the millis of the last counted entry, and
     * days_in_a_row. Under 24 h since last_enter changes nothing, not even last_enter, so the
     * window runs from the last counted entry rather than by calendar day. 48 h or more resets the
     * streak to 0. Between 24 and 48 h the streak grows by one and, for counts 1 to 5, pays a
     * bonus. For example, a stored 2 becomes 3, the dialog shows 3 and 300 coins are requested. A
     * stored 5 becomes 6 and resets to 0 with no bonus.
     */
    private void checkDailyBonus() {
        SharedPreferences sp = getSharedPreferences("prefs", 0);

        long time = System.currentTimeMillis();

        long last_enter = sp.getLong("last_enter", -1);

        int days = sp.getInt("days_in_a_row", 0);

        // 86,400,000 ms; twice that, 172,800,000, still fits in an int.
        int DAY = 24 * 60 * 60 * 1000;

        // First launch only records the time; no bonus is paid.
        if (last_enter < 0) {
            sp.edit().putLong("last_enter", time).commit();
        } else if (time - last_enter < DAY) {
            //same day, no bonus
        } else if (time - last_enter >= DAY * 2) {
            sp.edit().putInt("days_in_a_row", 0).putLong("last_enter", time).commit();
        } else {
            if (++days > 0) {

                // Only streak counts 1 through 5 pay; reaching 6 restarts the streak.
                if (days < 6) {

                    sp.edit()
                            .putInt("days_in_a_row", days)
                            .putLong("last_enter", time)
                            .commit();

                    new DailyBonusDialog(this, days).show();
                    // The bonus is days * 100 coins, for example 500 on the fifth day. The toast
                    // shows only when the server callback fires.
                    new PurchaseRequest().perform(this, true, days * 100, new PurchaseRequest.PurchaseSentToServerCallback() {

                        public void onPurchaseSentToServerCallback(boolean isCoins) {
                            Toast.makeText(MainActivity.this, R.string.coins_received, Toast.LENGTH_LONG).show();
                        }

                    });

                } else {
                    sp.edit().putInt("days_in_a_row", 0).putLong("last_enter", time).commit();
                }

            }
        }


    }

    public void showAllinSplash() {
        new AllinDialog(this).show();
    }

    /**
     * Marks the tutorial as shown, so onLoginComplete does not open it again.
     */
    public void onTutorialComplete() {
        Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_newbie));
        getSharedPreferences(PrefConstants.PREFS, MODE_PRIVATE).edit().putBoolean(PrefConstants.TUTORIAL_SHOWN, true).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Rebuilds the Google client, shows the splash and starts connecting unless a resolution is
     * pending. A user already authorized does not wait for Google: the socket opens at once and
     * its restore callback opens the lobby without a fragment back stack entry. Other users wait
     * for onConnected, which registers them.
     */
    public void auth() {
        initGoogleAuth();
        if (!mResolvingError && googleApiClient != null) {
            googleApiClient.connect();
        }
        if (user.isAuthorized()) {
            showConnectingText();
            connect(new Socket.ConnectionRestoredCallback() {
                public void onConnectionRestored() {
                    openFragment(new LobbyFragment(), Screen.LOBBY, false);
                }
            });
        }
    }

    private void showConnectingText() {
        splash.findViewById(R.id.connectingLayout).setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.INVISIBLE);
    }

    private void initControls() {

        splash = findViewById(R.id.splash);
        loginButton = splash.findViewById(R.id.googleLogin);
        // Lets the user retry the Google connection by hand, which may run the resolution flow in
        // onConnectionFailed again.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            }

        });

        topBar = (TopBar) findViewById(R.id.topBar);

    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * onActivityResult reacts only to REQUEST_RESOLVE_ERROR, so results coming back with request
     * code 123 are ignored.
     */
    public void openAchievements() {
        if (googleApiClient != null) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), 123);
        }
    }

    public void openLeaderBoards() {
        if (googleApiClient != null) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient), 123);
        }
    }

    /**
     * Wrapped in runOnUiThread, so it can be called from any thread. Yes opens this package's
     * store page; no closes the activity only when importantUpdate is true.
     */
    public void showUpdateDialog(final boolean importantUpdate) {
        runOnUiThread(new Runnable() {
            public void run() {
                new YesNoDialog(MainActivity.this, "Update available",
                        "A new version of the game is out. Do you want to update now?",
                        new YesNoDialog.YesNoListener() {

                            @Override
                            public void yes() {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            }

                            @Override
                            public void no() {
                                // This version is no longer supported: the app closes.
                                if (importantUpdate) {
                                    finish();
                                }
                            }

                        }).show();
            }
        });
    }

    /**
     * Yes opens MoneyDialog to buy coins; no only dismisses the dialog.
     */
    public void showDrainedBalance() {
        new YesNoDialog(this, "Dont give up!",
                "You are an awesome trader! But unfortunately you have ran out of coins. Don't give up! We know you can do better. Get coins from our store to keep playing and prove you're worth being called a moneymaker!",
                new YesNoDialog.YesNoListener() {

                    @Override
                    public void yes() {
                        new MoneyDialog(MainActivity.this).show();
                    }

                    @Override
                    public void no() {

                    }

                }).show();
    }

    private void initGoogleAuth() {

        showSplash();

        // Requests Plus login and Games scopes together; both APIs are then reachable through this
        // one client.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        // Registers only users not yet authorized; the hero_appears achievement
                        // unlock is sent on every successful connect.
                        if (!user.isAuthorized()) {
                            register();
                        }
                        Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_hero_appears));
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // While a resolution is pending, further failures are ignored, so two
                        // resolution screens never stack.
                        if (!mResolvingError) {
                            if (result.hasResolution()) {
                                try {
                                    // The flag is set before starting the resolution so that
                                    // failures reported meanwhile are ignored.
                                    mResolvingError = true;
                                    result.startResolutionForResult(MainActivity.this, REQUEST_RESOLVE_ERROR);
                                } catch (IntentSender.SendIntentException e) {
                                    // If the resolution intent cannot be sent, the client simply
                                    // tries to connect again.
                                    googleApiClient.connect();
                                }
                            } else {
                                // With no resolution available, Play Services' own error dialog is
                                // shown instead. Dismissing it clears the flag so that later
                                // connect calls go ahead.
                                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), MainActivity.this, REQUEST_RESOLVE_ERROR);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        mResolvingError = false;
                                    }
                                });
                                mResolvingError = true;
                                dialog.show();
                            }
                        }
                    }


                }).build();

    }

    /**
     * Fetches an OAuth token off the main thread, since GoogleAuthUtil.getToken blocks. It then
     * registers the player with the server using their Plus profile.
     */
    private void register() {

        showConnectingText();

        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {

                String token = null;
                try {
                    token = GoogleAuthUtil.getToken(MainActivity.this, Games.getCurrentAccountName(googleApiClient), "oauth2:https://www.googleapis.com/auth/plus.login");
                } catch (Exception e) {
                    // Any failure shows the generic error and leaves token null, which stops
                    // registration in onPostExecute.
                    showSomeError();
                    Log.e("Google OAuth: ", "Can't get Token");
                }

                return token;
            }

            protected void onPostExecute(String token) {
                // Without a token the error is shown already and no one is registered.
                if (token == null) {
                    return;
                }

                // onPostExecute runs on the main thread, where the Plus profile is read from the
                // connected client.
                Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);

                String name = person.getDisplayName();
                String email = Games.getCurrentAccountName(googleApiClient);
                // Stays null when the profile has no image.
                String avatar = null;

                if (person.getImage() != null) {
                    avatar = person.getImage().getUrl();
                }

                new RegisterRequest().perform(MainActivity.this, name, email, person.getId(), token, avatar);

            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects on every start unless a resolution screen is still open, matching the
        // disconnect in onStop.
        if (!mResolvingError && googleApiClient != null) {
            googleApiClient.connect();

        }
    }

    @Override
    public void onResume() {

        // Only a socket that onStop closed is reopened. Once connected again, the new socket
        // reopens the current asset's stream when a trade room exists.
        if (socket != null && socket.forceClosed) {
            connect(new Socket.ConnectionRestoredCallback() {
                public void onConnectionRestored() {
                    if (currentAsset != null && getTradeRoom() != null) {
                        socket.openAsset(currentAsset.id);
                    }
                }
            });
        }

        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        if (socket != null) {
            // Setting forceClosed is what tells onResume to build a new socket.
            socket.forceClosed = true;
            socket.closeConnection();
        }
        // Clears the trade room graph while the socket is closed.
        if (getTradeRoom() != null) {
            getTradeRoom().graphView.clear();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared whatever the result. The client reconnects only on RESULT_OK, and
        // only when it is neither connecting nor connected already.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                if (!googleApiClient.isConnecting() &&
                        !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * The socket is asked to open the asset before the fragment exists, and currentAsset must be
     * set first because bet and onBetFinished read it. The trade room goes on the fragment back
     * stack, so back returns to the lobby.
     */
    public void openTradeRoom(Asset asset) {
        currentAsset = asset;
        socket.openAsset(currentAsset.id);
        tradeRoom = new TradeFragment();
        openFragment(tradeRoom, Screen.TRADEROOM, true);
    }

    public void notifyAssets() {
        if (getLobby() != null) {
            getLobby().notifyAssets();
        }
    }

    public void playMenuMusic() {
        clearPlayer();
        music = LobbyFragment.music;
        player = MediaPlayer.create(this, R.raw.menu);
        player.setLooping(true);
        player.setVolume(0.8f, 0.8f);
        player.start();
    }

    public void playGameMusic() {
        clearPlayer();
        music = TradeFragment.music;
        player = MediaPlayer.create(this, R.raw.game);
        player.setLooping(true);
        player.setVolume(0.8f, 0.8f);
        player.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearPlayer();
    }

    /**
     * Stops and releases the current player; playMenuMusic and playGameMusic call this before
     * creating the next one.
     */
    private void clearPlayer() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Caches the lobby reference and starts the music for the screen, then pushes the screen on
     * backStack. The class-name tag is the same one getLobby and getTradeRoom search for.
     * commitAllowingStateLoss lets a socket callback open a screen even after state has been
     * saved. executePendingTransactions finishes the replacement before this method returns.
     */
    private void openFragment(Fragment fragment, Screen screen, boolean addToBackStack) {

        if (screen == Screen.LOBBY) {
            lobby = (LobbyFragment) fragment;
            playMenuMusic();
        } else if (screen == Screen.TRADEROOM) {
            playGameMusic();
        }

        currentScreen = screen;

        topBar.showScreen(screen);

        backStack.add(screen);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment, fragment, fragment.getClass().toString());

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();

    }

    /**
     * Returns true when the active network is connected or connecting. Otherwise it posts a toast
     * to the main thread, so it can be called from any thread.
     */
    public boolean checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online = netInfo != null && netInfo.isConnectedOrConnecting();

        if (!online) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        return online;
    }

    public void showSplash() {
        if (splash != null) {
            splash.setVisibility(View.VISIBLE);
        }
    }

    public void hideSplash() {
        // Both flags must be true, so whichever load finishes last is the one that hides the
        // splash.
        if (splash != null && dataReady && soundsReady) {
            splash.setVisibility(View.GONE);
        }
    }

    public void showSomeError() {
        showToast(getString(R.string.some_error));
    }

    /**
     * The background step is empty; the AsyncTask is used only so that onPostExecute shows the
     * toast on the main thread.
     */
    public void showToast(final String text) {
        new AsyncTask<Object, Void, Void>() {

            protected Void doInBackground(Object... params) {
                return null;
            }

            protected void onPostExecute(Void result) {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    public void addPoint(Point point) {
        if (getTradeRoom() != null) {
            getTradeRoom().addPoint(point);
        }
    }

    public void initGraph(List<Point> history) {
        if (getTradeRoom() != null) {
            getTradeRoom().initGraph(history);
        }
    }

    /**
     * After recreation the cached field is null, so the fragment is found again by its class-name
     * tag. The result stays null while no trade room is attached.
     */
    public TradeFragment getTradeRoom() {
        if (tradeRoom == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(TradeFragment.class.toString());
            if (f != null && f instanceof TradeFragment) {
                tradeRoom = (TradeFragment) f;
            }
        }
        return tradeRoom;
    }

    /**
     * Same lazy lookup as getTradeRoom, for the lobby.
     */
    public LobbyFragment getLobby() {
        if (lobby == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(LobbyFragment.class.toString());
            if (f != null && f instanceof LobbyFragment) {
                lobby = (LobbyFragment) f;
            }
        }
        return lobby;
    }

    /**
     * Rounds to the nearest pixel; for example 10 dp at density 1.5 gives 15 px.
     */
    public int dp2px(float dips) {
        return Math.round(dips * getResources().getDisplayMetrics().density);
    }

    public void onLoginComplete() {
        runOnUiThread(new Runnable() {

            public void run() {
                // Any exception thrown while opening the tutorial is swallowed, so login still
                // goes on to connect.
                if (!getSharedPreferences(PrefConstants.PREFS, MODE_PRIVATE).getBoolean(PrefConstants.TUTORIAL_SHOWN, false)) {
                    try {
                        new TutorialDialog(MainActivity.this).show();
                    } catch (Exception e) {

                    }
                }

                // Each login opens a new socket, whose restore callback opens the lobby.
                connect(new Socket.ConnectionRestoredCallback() {
                    public void onConnectionRestored() {
                        openFragment(new LobbyFragment(), Screen.LOBBY, false);
                    }

                });
            }
        });
    }

    /**
     * Replaces the socket field each call; the callback is handed to the new Socket.
     */
    public void connect(Socket.ConnectionRestoredCallback connectionRestoredCallback) {
        socket = new Socket(this, connectionRestoredCallback);
    }

    public void bet(boolean isPut, double currentRate, double amount) {
        // A zero or negative amount only shows a toast. Otherwise the bet goes to the socket for
        // currentAsset, which openTradeRoom must have set.
        if (amount <= 0.0) {
            Toast.makeText(this, "Insufficient funds. Please increase your balance", Toast.LENGTH_LONG).show();
        } else {
            socket.bet(isPut, currentAsset.id, currentRate, amount);
        }
    }

    public void onBetFinished(Bet bet) {
        if (getTradeRoom() != null) {
            getTradeRoom().onBetFinished(bet);
        }
        // A win counts as big when its result is more than twice the last entry of
        // currentAsset.amounts. For example, with a last amount of 500, a 1,001 win shows the
        // dialog after 2 seconds.
        if (bet.status == Bet.WIN && bet.resultAmount > currentAsset.amounts[(currentAsset.amounts.length - 1)] * 2) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new BigWinDialog(MainActivity.this).show();
                }
            }, 2000);
        }
    }

    public void getLeaderboard() {
        if (socket != null) {
            socket.getLeaderboard();
        }
    }

    public void notifyActiveBets() {
        if (getTradeRoom() != null) {
            getTradeRoom().notifyActiveBets();
        }
    }

    /**
     * Refreshes the top bar profile, then the trade room's amount and all-in state and the lobby's
     * crystals, each only when that fragment exists.
     */
    public void showProfile() {

        topBar.showProfile();

        if (getTradeRoom() != null) {
            getTradeRoom().checkCurrentAmount();
            getTradeRoom().updateAllIn();
        }

        if (getLobby() != null) {
            getLobby().checkCrystals();
        }

    }

    public void onNewLevel() {

        if (googleApiClient != null) {
            // Thresholds are strictly greater than. For example, level 11 unlocks scholar and
            // advanced, and every later level sends those unlocks again.
            if (user.level > 5) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_scholar));
            }
            if (user.level > 10) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_advanced));
            }
            if (user.level > 15) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_professional));
            }
            if (user.level > 25) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_master));
            }
            if (user.level > 50) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_money_maker));
            }
            if (user.level > 80) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_wallstreet_trader));
            }
        }

        new LvlupDialog(this, user.level).show();

        sounds.play(sounds.LVLUP);

        if (getLobby() != null) {
            getLobby().notifyAssets();
        }

    }

    /**
     * super pops the fragment back stack first. Leaving the trade room drops its cached reference
     * and requests the leaderboard. The screen stack is then popped and the top bar shows the new
     * top. For example, [LOBBY, TRADEROOM] becomes [LOBBY] and the lobby bar shows. When the last
     * screen is popped, the top bar is left as it was.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if (currentScreen == Screen.TRADEROOM) {
            tradeRoom = null;
            getLeaderboard();
        }

        if (!backStack.isEmpty()) {

            backStack.pop();

            if (!backStack.isEmpty()) {
                currentScreen = backStack.peek();
                topBar.showScreen(currentScreen);
            }
        }

    }

}
