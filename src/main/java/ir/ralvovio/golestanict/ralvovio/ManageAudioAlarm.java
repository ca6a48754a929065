/*
 * Lets the user choose between a built-in default alarm sound and a sound picked from the device's
 * audio library, preview it, and store the choice. The current choice is held in selectedUri,
 * while pickedUri remembers the last library pick so that switching the radio buttons back and
 * forth does not lose it. The radio listener, play button, completion listener and onStop all
 * share isPlaying and mediaPlayer to keep the play/pause icon in step with playback. The choice is
 * written to the "AlarmSelected" preference only by the exit button; leaving with back does not
 * save it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.db.AppState;

public class ManageAudioAlarm extends Activity
{
    public TextView selectedAudioText;
    public ImageView playButton;
    public RadioGroup audioRadioGroup;
    public RadioButton defaultAudioRadio;
    public RadioButton selectAudioRadio;
    public LinearLayout audioLayout;

    /**
     * The URI that is previewed and, on exit, saved: either the default resource URI or whatever
     * pickedUri held when it was last applied.
     */
    public Uri selectedUri;
    /**
     * Stays null until a library file is picked or a non-default stored value is loaded; radio
     * case 1 copies it back into selectedUri.
     */
    public Uri pickedUri;

    /**
     * True from the start of a preview until it is stopped by the button, a radio change, natural
     * completion or onStop; the play button uses it to choose between starting and stopping.
     */
    public boolean isPlaying = false;
    public SharedPreferences prefs;
    public MediaPlayer mediaPlayer;
    /**
     * Cached so each icon change can fall back to setBackgroundDrawable below Jelly Bean, where
     * View.setBackground does not exist.
     */
    public int sdkVersion;

    /**
     * Set only by onBackPressed so the onStop that follows skips starting the inactivity timer.
     */
    public Boolean exitRequested = false;
    public AppState appHelper = new AppState();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_audio_alarm);
        setFinishOnTouchOutside(false);

        // Private preference file "text" holds the "AlarmSelected" key read here and written by
        // the exit button.
        prefs = getSharedPreferences("text", 0);

        AnalyticsApplication application = new AnalyticsApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~" + "ManageAudioAlarm");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        selectedAudioText   = findViewById(R.id.tvMAAAudioSelected);
        Button exitButton = findViewById(R.id.btnMAAExit);
        playButton = findViewById(R.id.ivDTHPlay);
        Button selectButton = findViewById(R.id.btnMAASelect);
        audioRadioGroup = findViewById(R.id.rgbMAAAudio);
        defaultAudioRadio   = findViewById(R.id.rbMAAAudioDefualt);
        selectAudioRadio   = findViewById(R.id.rbMAASelectAudio);
        audioLayout   = findViewById(R.id.llMAA2);

        sdkVersion = Build.VERSION.SDK_INT;

        // With nothing saved, the default resource URI string comes back, the comparison below
        // matches it case-insensitively, the default radio is checked and pickedUri stays null.
        selectedUri = Uri.parse(prefs.getString("AlarmSelected", "android.resource://" + getPackageName() + "/2131755008"));
        if (prefs.getString("AlarmSelected", "android.resource://" + getPackageName() + "/2131755008").equalsIgnoreCase("android.resource://" + getPackageName() + "/2131755008"))
        {
            defaultAudioRadio.setChecked(true);
        }
        else
        {
            // A non-default stored URI is treated as an earlier library pick, so its name is shown
            // and it can be previewed without picking again.
            selectedUri = Uri.parse(prefs.getString("AlarmSelected", "android.resource://" + getPackageName() + "/2131755008"));
            pickedUri=selectedUri;
            selectAudioRadio.setChecked(true);
            audioLayout.setVisibility(View.VISIBLE);
            // getDisplayName returns an empty string when the URI cannot be queried, so the label
            // may be blank.
            selectedAudioText.setText(getDisplayName(pickedUri));
        }

        // Registered after the initial setChecked calls above, so restoring the saved choice does
        // not run this handler.
        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int checkedRadioButtonId = audioRadioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(checkedRadioButtonId);
                try
                {
                    // The case is chosen by the button's position in the group, not its id: 0 is
                    // the first child (default sound) and 1 the second (library sound), so
                    // reordering the layout changes the behaviour.
                    int index = audioRadioGroup.indexOfChild(radioButton);
                    switch (index)
                    {
                        case 0:
                            audioLayout.setVisibility(View.GONE);
                            selectedUri = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
                            break;
                        case 1:
                            // With no library pick yet, selectedUri keeps its previous value and
                            // only a prompt is shown.
                            if (pickedUri == null)
                            {
                                selectedAudioText.setText("یک صدای هشدار انتخاب نمایید");
                            } else
                            {
                                selectedAudioText.setText(getDisplayName(pickedUri));
                                selectedUri = pickedUri;
                            }
                            audioLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                    // A running preview is stopped on every switch so it cannot keep playing a
                    // sound that is no longer selected.
                    if (isPlaying)
                    {
                        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            playButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.play));
                        } else
                        {
                            playButton.setBackground(getResources().getDrawable(R.mipmap.play));
                        }

                        mediaPlayer.stop();
                        isPlaying = false;
                    }
                } catch (Exception e)
                {
                    String s= "onCheckedChanged: "+e.getMessage();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("AlarmSelected", ""+selectedUri);
                editor.apply();
                // Rereads the value just saved; apply() updates the in-memory preferences at once,
                // so this read already sees the new URI when building the player handed to
                // appHelper.
                appHelper.setMediaPlayer(MediaPlayer.create(ManageAudioAlarm.this, Uri.parse( prefs.getString("AlarmSelected", "android.resource://" + getPackageName() + "/2131755008"))));
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // With the library option checked but nothing picked there is nothing to play,
                    // so only a toast is shown and the icon is unchanged.
                    if (pickedUri == null && selectAudioRadio.isChecked())
                    {
                        Toast.makeText(ManageAudioAlarm.this,"هیچ فایلی انتخاب نشده است",Toast.LENGTH_SHORT).show();
                    } else
                    {
                        // The icon is switched to pause before playback starts; isPlaying is set
                        // only after playAudio returns.
                        if (!isPlaying)
                        {
                        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            playButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.pause));
                        } else
                        {
                            playButton.setBackground(getResources().getDrawable(R.mipmap.pause));
                        }
                            playAudio(ManageAudioAlarm.this,selectedUri);
                            isPlaying = true;
                        }
                        else
                        {
                            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                            {
                                playButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.play));
                            } else
                            {
                                playButton.setBackground(getResources().getDrawable(R.mipmap.play));
                            }
                            mediaPlayer.stop();
                            isPlaying = false;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the system picker over external audio media; request code 10 is the one
                // onActivityResult accepts.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome, including the user cancelling the picker, shows a failure toast and
        // keeps the previous choice.
        if (resultCode == Activity.RESULT_OK && requestCode == 10)
        {
            pickedUri = data.getData();

            selectedAudioText.setText(getDisplayName(pickedUri));
            // The pick becomes current immediately but reaches the preferences only when the exit
            // button is pressed.
            selectedUri = pickedUri;
        } else
        {
            Toast.makeText(this,"ناموفق",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the content resolver and reads the display-name column of the first row; a null
     * cursor, a missing column or an empty result all throw inside the try and produce an empty
     * string.
     */
    public final String getDisplayName(Uri uri)
    {
        String result="";
        try
        {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            result= returnCursor.getString(nameIndex);
        }
        catch (Exception ex)
        {
            String l=ex.getMessage();
        }
        return result;
    }

    public final void playAudio(Context context,Uri audioUri)
    {
        try
        {
            // A new player is created on every preview, and the previous one is released before
            // the field is overwritten.
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, audioUri);
            mediaPlayer.start();

            // Resets the icon and the flag when the sound ends on its own, so the next tap starts
            // playback again instead of trying to stop it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        playButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.play));
                    }
                    else
                    {
                        playButton.setBackground(getResources().getDrawable(R.mipmap.play));
                    }
                    isPlaying = false;
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // Stops any preview when the screen leaves view so the sound does not continue in the
            // background.
            if(isPlaying)
            {
                mediaPlayer.stop();
                isPlaying   = false;
            }
            // The inactivity timer is started only when no alert is showing, the user did not
            // leave with back, and the app is not already flagged as in the foreground.
            if (!AppState.getAlertShowing() && !exitRequested && !AppState.getInForeground())
            {
                appHelper.setInForeground(true);
                appHelper.startInactivityTimer(this);
            }
        }
        catch(Exception ex)
        {
            String f=ex.getMessage();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
            // The alert flag and exitRequested are set before finish so the onStop that follows
            // skips the inactivity timer.
            appHelper.setAlertShowing(true);
            exitRequested = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        catch(Exception ex)
        {
            String d=ex.getMessage();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing the alert flag on every resume lets a later onStop start the inactivity timer
        // again.
        appHelper.setAlertShowing(false);
    }
}
