/*
 * Mirrors a running session controlled by a connected phone on a Wear device. It connects a
 * GoogleApiClient with the Wearable API, sends commands under "/runtrainer/message/" to every
 * connected node, and parses incoming message paths to update a one-row grid pager. The pager has
 * two columns (stats, music) in free-run mode and a third steps column in training mode. Incoming
 * "/training/" or "/freerun/" paths flip the mode, refresh the adapter and redraw the page dots.
 * Heart rate is read only between onResume and onPause, and a "/run/finished" path hands the shown
 * time and speed to RuntrainerWearStats and opens that screen.
 */
package com.velravia.RunTrainer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a Wearable message listener once the client connects, and as the heart-rate
 * listener while in the foreground.
 */
public class RuntrainerWear extends Activity implements MessageApi.MessageListener,
                                                             GoogleApiClient.ConnectionCallbacks,
                                                             SensorEventListener {

    private final String TAG = "DEBUG";
    /**
     * Read into the instance step fields when the layout inflates, and reset to empty strings in
     * onStop; the instance fields keep their copies.
     */
    public static String smStringStep1, smStringStep2, smStringStep3;
    /**
     * The steps page and music page are rebuilt by the adapter each time they are instantiated, so
     * their text is kept here and reapplied to the new views.
     */
    String mStringStep1, mStringStep2, mStringStep3, mStringMusicTrack;
    private GoogleApiClient mGoogleApiClient;
    GridViewPager mPager;
    MyGridViewPagerAdapter mAdapter;
    SensorManager mSensorManager;
    Sensor mHeartRateSensor;
    /**
     * Last run and music state the phone reported; used to pick the right icon when a page is
     * rebuilt or the activity resumes.
     */
    private boolean mMusicPlaying, mRunPaused;
    /**
     * True gives two pager columns and two page dots; false adds the steps column for a third.
     */
    boolean mBoolFreeRun;
    /**
     * Chooses between the square and round steps layouts when the steps page is created.
     */
    private boolean mSquare;

    private ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            // Logs whether registering the message listener in onConnected succeeded.
            Log.v("DEBUG", "Status: " + status.getStatus().isSuccess());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // intentionally empty
                    return null;
                }
            }.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // WatchViewStub inflates the square or round layout asynchronously, so all view lookups
        // and listeners are set up in the inflation callback rather than directly in onCreate.
        setContentView(R.layout.runtrainer_gridpager_viewstub);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Only the square layout contains layoutSquare, so its presence tells the two
                // shapes apart.
                RelativeLayout rectBackground = (RelativeLayout)findViewById(R.id.layoutSquare);
                if (rectBackground != null) {
                    mSquare = true;
                } else {
                    mSquare = false;
                }
                // Every run view starts in free-run mode until a path containing "/training/"
                // arrives.
                mBoolFreeRun = true;
                mStringMusicTrack = "";

                Log.d(TAG, "Loading smStringSteps 1: " + smStringStep1 + ", 2: " + smStringStep2 + ", 3: " + smStringStep3);
                mStringStep1 = smStringStep1;
                mStringStep2 = smStringStep2;
                mStringStep3 = smStringStep3;

                // Clears the shared stats so the stats screen shows zero values if the run
                // finishes before any time message arrives.
                RuntrainerWearStats.mAverage="0.0";
                RuntrainerWearStats.mDistance="0.0";
                RuntrainerWearStats.mTime="0:00";

                // Event-listeners
                mPager = (GridViewPager)findViewById(R.id.gridViewPager);
                mAdapter = new MyGridViewPagerAdapter();
                // The adapter reads mBoolFreeRun each time it is asked for a column count, so a
                // mode change only needs notifyDataSetChanged.
                mPager.setAdapter(mAdapter);
                mPager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int row, int col, float rowOffset, float colOffset,
                                               int rowPixelOffset, int colPixelOffset) {

                    }

                    @Override
                    public void onPageSelected(int row, int col) {
                        // Only the column matters because the pager has a single row.
                        setPager(col);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                final RelativeLayout layoutButtons;
                layoutButtons = (RelativeLayout)findViewById(R.id.layoutButtons);
                // Setting any click listener makes the layout clickable, so taps on its background
                // are consumed here instead of reaching views behind it.
                layoutButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                ImageView buttonRunPause;
                buttonRunPause = (ImageView)findViewById(R.id.imagePause);
                buttonRunPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon is not changed here; it switches when the phone answers with a
                        // "/run/runactive" or "/run/runpaused" path.
                        sendMessage("run/pauserun");
                    }
                });

                ImageView buttonRunFinish;
                buttonRunFinish = (ImageView)findViewById(R.id.imageFinish);
                buttonRunFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishing is two-step: this only shows the confirmation overlay, and the
                        // run ends when "Yes" is pressed.
                        RelativeLayout _layout = (RelativeLayout)findViewById(R.id.layoutFinish);
                        _layout.setVisibility(View.VISIBLE);
                    }
                });
                
                final RelativeLayout layoutFinish;
                layoutFinish = (RelativeLayout)findViewById(R.id.layoutFinish);
                // Like the buttons layout, the clickable overlay swallows taps so the pager
                // underneath does not react while confirmation is shown.
                layoutFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                ImageView buttonFinishCancel;
                buttonFinishCancel = (ImageView)findViewById(R.id.imageCancel);
                buttonFinishCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RelativeLayout _layout = (RelativeLayout)findViewById(R.id.layoutFinish);
                        _layout.setVisibility(View.GONE);
                    }
                });

                ImageView buttonFinishYes;
                buttonFinishYes = (ImageView)findViewById(R.id.imageYes);
                buttonFinishYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The screen is not changed here; the stats screen opens only when the
                        // phone replies with "/run/finished".
                        sendMessage("run/finishrun");
                    }
                });

                // Draws the initial dots, two in free-run mode, with the first active.
                setPager(0);

            }
        });

        Log.d(TAG, "Created RunTrainerWear");

        // Build a new GoogleApiClient, including access to the Wearable API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();
        // Connection is asynchronous; listener registration and the first state requests wait for
        // onConnected.
        mGoogleApiClient.connect();

        // Sensors
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.v(TAG, "connected to Google Play Services on Wear!");
        // After registering, asks the phone for the current music and run state so the watch
        // matches a session already in progress.
        Wearable.MessageApi.addListener(mGoogleApiClient, this).setResultCallback(resultCallback);
        sendMessage("music/state");
        sendMessage("run/state");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mSensorManager != null) {
            // Paired with the unregister in onPause so the sensor is only sampled while the
            // activity is in the foreground.
            mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        final ImageView buttonRunPause = (ImageView)findViewById(R.id.imagePause);
        // The button exists only after the stub has inflated, hence the null check.
        if (buttonRunPause != null) {
            if (mRunPaused) {
                buttonRunPause.setImageResource(R.drawable.button_resume);
            } else {
                buttonRunPause.setImageResource(R.drawable.button_pause);
            }
        }

        // Requests state again on each resume, since messages may have been missed while the
        // activity was in the background.
        sendMessage("music/state");
        sendMessage("run/state");

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {

        // Show results on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // These mode checks sit outside the else-if chain below, so one path can both
                // switch the mode and carry data for a later branch. Each switch happens only on
                // an actual change, then resets the dots to the first page.
                if (messageEvent.getPath().contains("/training/") && mBoolFreeRun) {
                    mBoolFreeRun = false;
                    mAdapter.notifyDataSetChanged();
                    setPager(0);
                }

                if (messageEvent.getPath().contains("/freerun/") && !mBoolFreeRun) {
                    mBoolFreeRun = true;
                    mAdapter.notifyDataSetChanged();
                    setPager(0);
                }

                // Branches are tested in order and the first match wins; any path containing
                // "time" is read as "...time/<seconds>/distance/<value>/measurement/<unit>". For
                // example ".../time/754/distance/2.50/measurement/KM" yields "754", "2.50" and
                // "KM".
                if (messageEvent.getPath().contains("time")) {
                    Log.d(TAG, "Time RunTrainerWear");

                    TextView textTime = (TextView) findViewById(R.id.textTime);
                    TextView textDistance = (TextView) findViewById(R.id.textKM);
                    TextView textSpeed = (TextView) findViewById(R.id.textSpeed);
                    RelativeLayout layoutCountdown = (RelativeLayout) findViewById(R.id.layoutCountdown);

                    int timeIndex = messageEvent.getPath().lastIndexOf("time/");
                    int distanceIndex = messageEvent.getPath().lastIndexOf("/distance/");
                    int measurementIndex = messageEvent.getPath().lastIndexOf("/measurement/");
                    if (timeIndex != -1 && distanceIndex != -1) {
                        // The offsets 5, 10 and 13 are the lengths of "time/", "/distance/" and
                        // "/measurement/", skipping each marker to reach its value.
                        String stringTime = messageEvent.getPath().substring(timeIndex + 5, distanceIndex);
                        String stringDistance = messageEvent.getPath().substring(distanceIndex + 10, measurementIndex);
                        String stringMeasurement = messageEvent.getPath().substring(measurementIndex + 13, messageEvent.getPath().length());

                        float _distance = Float.parseFloat(stringDistance);
                        int _time = Integer.parseInt(stringTime);
                        // Distance per second times 3600 gives units per hour; 2.50 over 754 s is
                        // about 11.94, shown as "11.9". A time of zero gives 0.0 instead of
                        // dividing by zero.
                        float _speed = _time > 0 ? (_distance / _time) * 3600.0f : 0.0f;

                        // The first positive time means the run has started, so any countdown
                        // overlay still shown is hidden.
                        if (_time > 0 && layoutCountdown.getVisibility() == View.VISIBLE) {
                            layoutCountdown.setVisibility(View.GONE);
                        }

                        // The time is in seconds, shown as minutes:seconds with seconds padded to
                        // two digits. For example, 754 shows as "12:34" and 605 as "10:05".
                        // Minutes are not folded into hours, so 3725 shows as "62:05". The stats page
                        // may have been dropped while another page shows.
                        if (textTime != null) {
                            if (_time % 60 < 10) {
                                textTime.setText(_time/60 + ":" + "0" + _time % 60);
                            } else {
                                textTime.setText(_time/60 + ":" + _time % 60);
                            }
                        }

                        // Any unit other than "KM", compared case-insensitively, is treated as
                        // miles.
                        if (stringMeasurement.equalsIgnoreCase("KM")) {
                            RuntrainerWearStats.mIsMiles = false;
                        } else {
                            RuntrainerWearStats.mIsMiles = true;
                        }

                        // String.format uses the default locale, so the decimal separator follows
                        // the device setting. The stored value feeds the stats screen even when
                        // the stats page is not instantiated.
                        RuntrainerWearStats.mDistance = String.format("%.2f", _distance);
                        if (textDistance != null) {
                            textDistance.setText(String.format("%.2f", _distance) + " " + stringMeasurement);
                            textSpeed.setText(String.format("%.1f", _speed));
                        }
                    }
                } else if (messageEvent.getPath().contains("step1")) {
                    // Path form is "...step1/<a>/step2/<b>/step3/<c>"; the +6 and +7 offsets skip
                    // "step1/" and "/step2/" or "/step3/". All three markers must be present or
                    // nothing changes.
                    int step1Index = messageEvent.getPath().lastIndexOf("step1/");
                    int step2Index = messageEvent.getPath().lastIndexOf("/step2/");
                    int step3Index = messageEvent.getPath().lastIndexOf("/step3/");

                    if (step1Index != -1 && step2Index != -1 && step3Index != -1) {
                        // Stored in fields so a steps page created later, for example after
                        // swiping back to it, still shows these texts.
                        mStringStep1 = messageEvent.getPath().substring(step1Index+6, step2Index);
                        mStringStep2 = messageEvent.getPath().substring(step2Index+7, step3Index);
                        mStringStep3 = messageEvent.getPath().substring(step3Index+7, messageEvent.getPath().length());

                        final TextView textStep1;
                        final TextView textStep2;
                        final TextView textStep3;

                        textStep1 = (TextView)findViewById(R.id.textStep1);
                        textStep2 = (TextView)findViewById(R.id.textStep2);
                        textStep3 = (TextView)findViewById(R.id.textStep3);

                        if (textStep1 != null) {
                            textStep1.setText(mStringStep1);
                        }
                        if (textStep2 != null) {
                            textStep2.setText(mStringStep2);
                        }
                        if (textStep3 != null) {
                            textStep3.setText(mStringStep3);
                        }
                    }
                } else if (messageEvent.getPath().endsWith("music/paused")) {
                    mMusicPlaying = false;
                    final ImageView buttonPlayPause = (ImageView)findViewById(R.id.imagePauseMusic);
                    if (buttonPlayPause != null) {
                        buttonPlayPause.setImageResource(R.drawable.music_play);
                    }
                } else if (messageEvent.getPath().endsWith("music/playing")) {
                    mMusicPlaying = true;
                    final ImageView buttonPlayPause = (ImageView)findViewById(R.id.imagePauseMusic);
                    if (buttonPlayPause != null) {
                        buttonPlayPause.setImageResource(R.drawable.music_pause);
                    }
                } else if (messageEvent.getPath().contains("/music/artist/")) {
                    String stringArtist, stringTrack;

                    int artistIndex = messageEvent.getPath().lastIndexOf("/artist/");
                    int trackIndex = messageEvent.getPath().lastIndexOf("/track/");
                    if (artistIndex != -1 && trackIndex != -1) {
                        stringArtist = messageEvent.getPath().substring(artistIndex+8, trackIndex);
                        stringTrack = messageEvent.getPath().substring(trackIndex+7, messageEvent.getPath().length());

                        mStringMusicTrack = stringArtist + " - " + stringTrack;
                        final TextView textMusicTrack;
                        textMusicTrack = (TextView) findViewById(R.id.textMusicTrack);
                        if (textMusicTrack != null) {
                            textMusicTrack.setText(mStringMusicTrack);
                        }
                    } else if (artistIndex != -1)  {
                        stringArtist = messageEvent.getPath().substring(artistIndex+8, messageEvent.getPath().length());

                        mStringMusicTrack = stringArtist;
                        final TextView textMusicTrack;
                        textMusicTrack = (TextView) findViewById(R.id.textMusicTrack);
                        if (textMusicTrack != null) {
                            textMusicTrack.setText(mStringMusicTrack);
                        }
                    }
                } else if (messageEvent.getPath().endsWith("/run/runactive")) {
                    mRunPaused = false;
                    final ImageView buttonRunPause = (ImageView)findViewById(R.id.imagePause);
                    if (buttonRunPause != null) {
                        buttonRunPause.setImageResource(R.drawable.button_pause);
                    }
                } else if (messageEvent.getPath().endsWith("/run/runpaused")) {
                    mRunPaused = true;
                    final ImageView buttonRunPause = (ImageView)findViewById(R.id.imagePause);
                    if (buttonRunPause != null) {
                        buttonRunPause.setImageResource(R.drawable.button_resume);
                    }
                } else if (messageEvent.getPath().endsWith("/run/finished")) {
                    final TextView textTime;
                    final TextView textSpeed;
                    textTime = (TextView) findViewById(R.id.textTime);
                    textSpeed = (TextView) findViewById(R.id.textSpeed);

                    // Time and speed are copied from the stats page's current text, and only when
                    // that page's views exist; otherwise the shared values stay as last set.
                    if (textTime != null) {
                        RuntrainerWearStats.mAverage = textSpeed.getText().toString();
                        RuntrainerWearStats.mTime = textTime.getText().toString();
                    }

                    Intent _wear = new Intent(RuntrainerWear.this, RuntrainerWearStats.class);
                    // Clearing the task replaces this activity, so going back does not return to
                    // the finished run.
                    _wear.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(_wear);
                } else if (messageEvent.getPath().contains("/countdown/")) {
                    String countdown;

                    int countdownIndex = messageEvent.getPath().lastIndexOf("countdown/");
                    countdown = messageEvent.getPath().substring(countdownIndex+10, messageEvent.getPath().length());

                    RelativeLayout layoutCountdown = (RelativeLayout)findViewById(R.id.layoutCountdown);
                    TextView textCountdown = (TextView)findViewById(R.id.textCountdown);

                    if (countdown.equalsIgnoreCase("start")) {
                        layoutCountdown.setVisibility(View.GONE);
                    } else {
                        layoutCountdown.setVisibility(View.VISIBLE);
                        textCountdown.setText(countdown);
                    }

                    Log.d(TAG, "Countdown: " + countdown);
                }
            }
        });
        Log.d(TAG, "Message received on wear: " + messageEvent.getPath());
    }

    /**
     * Rebuilds the page dots from scratch, with the count mirroring the adapter's column count: 2
     * in free-run mode, 3 otherwise. For page 1 in free-run mode, two dots are drawn with the
     * second active. A page outside that range leaves every dot inactive.
     */
    private void setPager(int page) {

        int _count = 3;
        if (mBoolFreeRun) {
            _count = 2;
        }

        LinearLayout layoutPager;
        layoutPager = (LinearLayout)findViewById(R.id.layoutPager);
        layoutPager.removeAllViews();
        for (int i = 0; i < _count; i++) {
            ImageView _pager;
            _pager = new ImageView(this);
            if(i == page) {
                _pager.setImageResource(R.drawable.bullet_active);
            } else {
                _pager.setImageResource(R.drawable.bullet_inactive);
            }
            if (i != 0) {
                LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every dot after the first gets a 5-pixel left margin as spacing.
                _params.setMargins(5, 0, 0, 0);
                _pager.setLayoutParams(_params);
            }

            layoutPager.addView(_pager);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
            // The first value of a heart-rate event is beats per minute; readings that truncate to
            // zero or below are ignored, so the last shown value stays.
            if ((int)event.values[0] > 0) {
                final int _heartbeat = (int)event.values[0];
                // The view update is posted to the UI thread; the reading is copied to a final
                // local for the runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView textHeartbeat = (TextView)findViewById(R.id.textHeartbeat);
                        // Absent while the stats page is not made
                        if (textHeartbeat != null) {
                            textHeartbeat.setText("" + _heartbeat);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up connected nodes on a background thread because getNodes blocks, then sends on the
     * UI thread in onPostExecute. The command is appended to "/runtrainer/message/", so
     * "run/pauserun" goes out as "/runtrainer/message/run/pauserun" with no payload. Each
     * connected node gets the same message, and if none are connected nothing is sent.
     */
    private void sendMessage(final String _message) {
        new AsyncTask<Void, Void, List<Node>>() {
            @Override
            protected List<Node> doInBackground(final Void... args) {
                return getNodes();
            }
            @Override
            protected void onPostExecute(final List<Node> result) {
                for (Node node : result) {
                    Log.d(TAG, "It's about sending Node: " + node.getId() + " a message");
                    PendingResult<MessageApi.SendMessageResult> result2 = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/runtrainer/message/" + _message, null);
                    result2.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            Log.d(TAG, "Phone: " + sendMessageResult.getStatus().getStatusMessage());
                        }
                    });

                }
            }
        }.execute();
    }

    private List<Node> getNodes() {
        List<Node> nodes = new ArrayList<Node>();
        NodeApi.GetConnectedNodesResult rawNodes =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : rawNodes.getNodes()) {
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * One row of pages: column 0 is the stats page, column 1 the music controls and column 2 the
     * workout steps, present only outside free-run mode. Views are inflated afresh on each
     * instantiateItem, and their state is restored from the activity's fields.
     */
    private class MyGridViewPagerAdapter extends GridPagerAdapter {

        @Override
        public int getColumnCount(int arg0) {
            return mBoolFreeRun ? 2 : 3;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        protected Object instantiateItem(ViewGroup container, int row, int col) {
            View _view = null;

            // Both typefaces are created from assets on every page instantiation, including pages
            // that do not use them.
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "HelveticaLTStd-Bold.otf");
            Typeface fontThin = Typeface.createFromAsset(getAssets(), "HelveticaLTStd-Light.otf");

            if (col == 0) {
                // The view is inflated with container as parent for layout params but not
                // attached; attachment happens once below.
                _view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.runtrainer_wear, container, false);

                TextView textTime = (TextView)_view.findViewById(R.id.textTime);
                TextView textDistance = (TextView)_view.findViewById(R.id.textKM);
                TextView textSpeed = (TextView)_view.findViewById(R.id.textSpeed);
                TextView textTimeExpl = (TextView)_view.findViewById(R.id.textTimeWord);
                TextView textDistanceExpl = (TextView)_view.findViewById(R.id.textDist);
                TextView textSpeedExpl = (TextView)_view.findViewById(R.id.textAvg);

                textTime.setTypeface(fontThin);
                textDistance.setTypeface(fontBold);
                textSpeed.setTypeface(fontThin);
                textTimeExpl.setTypeface(fontThin);
                textDistanceExpl.setTypeface(fontBold);
                textSpeedExpl.setTypeface(fontThin);

            } else if (col == 1) {
                _view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.runtrainer_music, container, false);

                ImageView imagePause = (ImageView)_view.findViewById(R.id.imagePauseMusic);
                imagePause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Music commands carry no "music/" prefix; the phone's reply updates the
                        // icon through onMessageReceived.
                        sendMessage("pause");
                    }
                });
                // The icon is set from the last reported state because a rebuilt page starts with
                // the layout's default image.
                if (mMusicPlaying) {
                    imagePause.setImageResource(R.drawable.music_pause);
                } else {
                    imagePause.setImageResource(R.drawable.music_play);
                }

                ImageView imageNext = (ImageView)_view.findViewById(R.id.imageNextMusic);
                imageNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage("next");
                    }
                });

                ImageView imagePrev = (ImageView)_view.findViewById(R.id.imagePrevMusic);
                imagePrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage("prev");
                    }
                });


                final TextView textMusicTrack;
                textMusicTrack = (TextView)_view.findViewById(R.id.textMusicTrack);
                if (textMusicTrack != null) {
                    textMusicTrack.setText(mStringMusicTrack);
                }

            } else if (col == 2) {
                // mSquare is set in the inflation callback before the adapter is attached, so it
                // is known here.
                if (mSquare) {
                    _view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.runtrainer_steps, container, false);
                } else {
                    _view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.runtrainer_steps_round, container, false);
                }

                final TextView textStep1;
                final TextView textStep2;
                final TextView textStep3;

                textStep1 = (TextView)_view.findViewById(R.id.textStep1);
                textStep2 = (TextView)_view.findViewById(R.id.textStep2);
                textStep3 = (TextView)_view.findViewById(R.id.textStep3);

                if (textStep1 != null) {
                    textStep1.setText(mStringStep1);
                }
                if (textStep2 != null) {
                    textStep2.setText(mStringStep2);
                }
                if (textStep3 != null) {
                    textStep3.setText(mStringStep3);
                }
            }

            // The inflated view itself serves as the page key, which is why isViewFromObject
            // compares by identity and destroyItem removes the object as a view.
            container.addView(_view);
            return _view;
        }

        @Override
        protected void destroyItem(ViewGroup container, int row, int col, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop removes the listener; a client that is still connected gets no new onConnected
        if (mGoogleApiClient.isConnected()) {
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only when the activity is destroyed, so the client stays connected across
        // onStop and onStart.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener while stopped means messages arriving in the background are not
        // applied; onStart adds it back if the client is still connected.
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        // Only the static copies are cleared; mStringStep1 to mStringStep3 keep their values for
        // this instance.
        smStringStep1 = "";
        smStringStep2 = "";
        smStringStep3 = "";
    }
}
