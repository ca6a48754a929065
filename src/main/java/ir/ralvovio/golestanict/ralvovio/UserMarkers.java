/*
 * Shows the current user's saved markers on a Google Map and lets them add, edit, delete, search
 * for and jump to markers. Marker rows live in a local SQLite table, scoped by a lowercased user
 * name read from shared preferences. onCreate wires the toolbar, both spinners, the search box and
 * the floating menu and loads the titles. onMapReady stores the map and then installs the info
 * window adapter, the map listeners and the markers, so every method that uses the map depends on
 * it being set first. A long press on the map goes through MarkerSaveTask to addMarker, and
 * adding, editing and deleting all write the table and then call loadMarkerTitles and loadMarkers,
 * which rebuild the spinner, the search suggestions, the markers list and the map from it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.microsoft.appcenter.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.db.AddressResolver;
import app.db.AppState;
import app.db.FontApplier;
import app.db.PersianDate;

/**
 * Activity that is also the OnMapReadyCallback for the map fragment found in onCreate. All fields
 * are public and are shared between the anonymous listeners below.
 */
public class UserMarkers extends base.BaseActivity implements
        OnMapReadyCallback {
    /**
     * Set to this instance in onCreate, and each new instance overwrites it.
     */
    public static Activity currentActivity;
    public final Tracker tracker = null;

    /**
     * Titles shown by titleSpinner and the search box. It is null until loadMarkerTitles finds
     * rows. With two or more titles it has one extra slot at index 0 for a fixed first entry, so
     * every real title sits one position later than its row.
     */
    public String[] markerTitles;
    public Spinner titleSpinner;
    public Toolbar toolbar;
    public AutoCompleteTextView searchBox;
    public ImageButton searchButton;
    /**
     * True while the search box replaces the title spinner. searchButton toggles it, an exact
     * match typed in the search box clears it, and the marker click listener reads it.
     */
    public Boolean searchMode = false;
    public Spinner mapTypeSpinner;
    public LinearLayout mapContainer;

    /**
     * Null until onMapReady. loadMarkers, setMapListeners, installInfoWindowAdapter and
     * showAllMarkers all dereference it, so they must run after that callback.
     */
    public GoogleMap map;
    /**
     * Names from the CarName intent extra. When any markers are already stored, addMarker rejects
     * a new title equal to one of these names, ignoring case.
     */
    public String[] carNames;
    /**
     * Updated by the camera listener and compared with maxZoom and minZoom, both of which
     * onMapReady reads from the map, to enable or disable the zoom buttons.
     */
    public double currentZoom;
    public double maxZoom;
    public float minZoom;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;

    /**
     * Mirrors the markers placed on the map. loadMarkers clears it together with map.clear() so
     * the two stay in step, and every title lookup walks it in order.
     */
    public ArrayList<Marker> markers = new ArrayList<>();
    /**
     * The most recently added map marker. loadMarkers focuses it when focusNewMarker is set, and
     * addMarker removes it from the map if saving throws.
     */
    public Marker lastMarker = null;
    public boolean initialLoad = true;

    public FloatingActionMenu menu;
    /**
     * Every floating menu that gets the staggered reveal in onCreate. Only menu is added to it.
     */
    public final List<FloatingActionMenu> menus = new ArrayList<>();
    public final Handler handler = new Handler();
    /**
     * Set by addMarker just before it reloads, so the next loadMarkers centres on the new marker
     * instead of fitting all markers. loadMarkers resets it afterwards.
     */
    public Boolean focusNewMarker = false;
    public FloatingActionButton editButton;
    public FloatingActionButton deleteButton;
    /**
     * Finishes this task when the finish broadcast registered in onCreate arrives, clearing the
     * session's foreground flag first. It casts the receiving context to Activity and does nothing
     * more if that activity is already finishing.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context1, Intent intent1) {
            session.setInForeground(false);
            Activity activity = (Activity) context1;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * Set just before the activity finishes on purpose, so that onStop does not start the
     * inactivity timer.
     */
    public Boolean leaving = false;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity inflates the
     * same layout.
     */
    public int layoutId = R.layout.activity_user_markers;
    public AppState session = new AppState();
    /**
     * All four handles open the same preferences file, so a key written through one of them is
     * visible through the others.
     */
    public SharedPreferences settings;
    public SharedPreferences firstRunPrefs;
    public SharedPreferences sharedPrefs;
    public SharedPreferences userPrefs;

    /**
     * Marks an alert as showing and sets leaving before finishing, which makes onStop skip the
     * inactivity timer. The fade transition replaces the default one, and any exception is
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            session.setAlertShowing(true);
            leaving = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            String r = e.getMessage();
        }
    }

    /**
     * Order matters here. The locale is applied before setContentView and the font after it.
     * loadMarkerTitles runs only after titleSpinner, searchBox and both buttons are found, because
     * it uses all four.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the process-wide default locale and pushes it into the base context's resources
        // before the layout is inflated.
        Locale locale = new Locale("fa_");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        currentActivity = UserMarkers.this;
        UserMarkers.this.getBaseContext().getResources().updateConfiguration(config, UserMarkers.this
                .getBaseContext().getResources().getDisplayMetrics());
        // On recreation the saved layoutId is used, and on first launch the default layout stays.
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId",
                    R.layout.activity_user_markers);
        }
        setContentView(layoutId);
        AppState.registerFinishReceiver(this, finishReceiver);
        Analytics.trackEvent("UserMarkers");
        Tracker mTracker = new AnalyticsApplication().getDefaultTracker();
        mTracker.setScreenName("Activity~" + "UserMarkers");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Replaces the default font on every view under the content root, so it has to run after
        // setContentView.
        new FontApplier(this.getAssets(), UserMarkers.this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapUserMarker)).getMapAsync(this);
        toolbar = this.findViewById(R.id.toolbarUserMaker);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Intent i = getIntent();
        // This can be null when the extra is absent, and addMarker checks for that before looping.
        carNames = i.getStringArrayExtra("CarName");
        menu = findViewById(R.id.menu_greenUserMarket);
        menus.add(menu);
        // The menu is closed without animation so that the delayed reveal below starts from a
        // known state.
        menu.setClosedOnTouchOutside(true);
        menu.close(false);
        setupMenuAnimation();
        // Each menu's button appears 150 ms after the previous one, starting at 400 ms. With the
        // single menu in menus, that is one reveal at 400 ms.
        int delay = 400;
        for (final FloatingActionMenu menu : menus) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.showMenuButton(true);
                }
            }, delay);
            delay += 150;
        }

        settings = getSharedPreferences("text", Context.MODE_PRIVATE);
        firstRunPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);
        sharedPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);

        deleteButton = findViewById(R.id.fbUserMarkerDelete); // Delete Button
        editButton = findViewById(R.id.fbUserMarkerEdit); // Edit Button
        FloatingActionButton backButton = findViewById(R.id.fbUserMarkerBack); // Back Button
        Drawable menuDrawable = ContextCompat.getDrawable(this.getApplicationContext(), R.mipmap.ic_menu);
        toolbar.setOverflowIcon(menuDrawable);
        searchBox = findViewById(R.id.AutoTextViewMapsUserMarker); // Search TextBox
        searchButton = findViewById(R.id.ivSerachMapsUserMarker); // Search Button
        mapContainer = findViewById(R.id.linearLayoutUserMarker); // Map container
        mapTypeSpinner = findViewById(R.id.spMapTypeUserMarker);
        // Positions 0, 1 and 2 of this list map to the normal, satellite and hybrid map types in
        // the spinner listener below, so reordering one requires changing the other.
        String[] mapTypes = new String[]{"جاده ای", "ماهواره ای", "ترکیبی"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserMarkers.this,
                android.R.layout.simple_list_item_activated_1, mapTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        mapTypeSpinner.setAdapter(adapter);
        zoomInButton = findViewById(R.id.ivZoomInUserMarker); // Zoom in Button
        zoomOutButton = findViewById(R.id.ivZoomOutUserMarker); // Zoom out Button
        titleSpinner = findViewById(R.id.spUserMarker); // Title Spinner
        // If the title spinner's selection listener fires before onMapReady has loaded markers,
        // moveToMarker finds the list empty and only shows a toast.
        loadMarkerTitles();

        // Same exit path as onBackPressed. The flags are set before finish so onStop skips the
        // inactivity timer.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                session.setAlertShowing(true);
                leaving = true;
                UserMarkers.this.finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Opens a dialog prefilled from the current user's row for the title selected in
        // titleSpinner. Confirming updates that row's title, description and address.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    final Context context = UserMarkers.this;
                    LayoutInflater li = LayoutInflater.from(context);
                    View promptsView = li.inflate(R.layout.activity_adding_new_marker_setting, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setView(promptsView);
                    final EditText titleInput = promptsView.findViewById(R.id.etMarkerTitle);
                    final EditText descriptionInput = promptsView.findViewById(R.id.etDexcriptionTitle);
                    final EditText Address = promptsView.findViewById(R.id.etAddress);
                    // The address field is made visible only here. The same layout is inflated for
                    // new markers, where this call is absent.
                    Address.setVisibility(View.VISIBLE);
                    SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    Cursor cursor = database.rawQuery("SELECT  Title,Description,Address from "
                            + AppState.markersTable + " WHERE " + "Title" + "  = ? AND " + "Username" + " = ?",
                            new String[]{titleSpinner.getSelectedItem().toString(),
                                    userPrefs.getString("UserName", "demo").toLowerCase()});
                    // If no row matches, the fields stay empty and the dialog still opens.
                    if (cursor.moveToFirst()) {
                        titleInput.setText(cursor.getString(0));
                        descriptionInput.setText(cursor.getString(1));
                        Address.setText(cursor.getString(2));
                    }

                    titleInput.requestFocus();
                    alertDialogBuilder.setCancelable(false).setIcon(R.mipmap.alert).setTitle("ویرایش علامت "
                             + titleSpinner.getSelectedItem().toString()).setCancelable(false)
                            .setPositiveButton("ویرایش علامت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The WHERE clause reads the spinner at confirm time, which
                                    // still holds the title from before editing. A renamed row is
                                    // therefore still found, and only this user's row with that
                                    // title changes.
                                    String Query = "UPDATE " + AppState.markersTable +
                                            " SET " + "Title" + " = ? ," +
                                            "Description" + " = ? ," +
                                            "Address" + " = ?" +
                                            " WHERE " + "Title" + " = ? AND " + "Username" + " = ?";
                                    SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    database.execSQL(Query, new Object[]{
                                            titleInput.getText().toString(),
                                            descriptionInput.getText().toString(),
                                            Address.getText().toString(),
                                            titleSpinner.getSelectedItem().toString(),
                                            userPrefs.getString("UserName", "demo").toLowerCase()});
                                    Toast.makeText(UserMarkers.this, "بروزرسانی با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                                    // After the write, the menu closes and both titles and map
                                    // markers are rebuilt from the table, so the spinner shows the
                                    // new title.
                                    menu.close(true);
                                    loadMarkerTitles();
                                    loadMarkers();
                                }
                            })
                            .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    // The lookup cursor and database are closed right after the dialog is shown.
                    // The confirm handler opens its own database handle.
                    cursor.close();
                    database.close();
                } catch (Exception e) {
                    Toast.makeText(UserMarkers.this, "مشکل در اجرای عملیات بروزرسانی" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String r = e.getMessage();
                }
            }
        });

        // Asks for confirmation, then deletes the selected title's row and rebuilds titles and
        // markers.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    final Context context = UserMarkers.this;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("حذف علامت " + titleSpinner.getSelectedItem().toString());
                    alertDialogBuilder.setMessage("آیا از حذف علامت " + titleSpinner.getSelectedItem().toString() + " مطمئن هستید؟")
                            .setCancelable(false).setIcon(R.mipmap.alert)
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    // This matches on title and the current user, so only that
                                    // user's rows with the title are removed.
                                    database.execSQL("DELETE from " + AppState.markersTable + " WHERE " + "Title" + " = ? AND " + "Username" + " = ?",
                                            new Object[]{titleSpinner.getSelectedItem().toString(),
                                                    userPrefs.getString("UserName", "demo").toLowerCase()});
                                    database.close();
                                    Toast.makeText(UserMarkers.this, "علامت مورد نظر با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
                                    menu.close(true);
                                    // If this removed the user's last row, loadMarkerTitles drops
                                    // both adapters and loadMarkers falls back to showDefaultView.
                                    loadMarkerTitles();
                                    loadMarkers();
                                }
                            });
                    alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    Toast.makeText(UserMarkers.this, "مشکل در اجرای عملیات حذف" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String r = e.getMessage();
                }
            }
        });

        // Any position other than 1 or 2 falls through default into case 0, which gives the normal
        // map. The container background changes along with the map type.
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A selection can arrive before onMapReady. In that case only a toast is shown
                    // and the map type stays unchanged.
                    if (map != null) {
                        switch (position) {
                            default:
                            case 0:
                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                mapContainer.setBackgroundColor(Color.parseColor("#4d1b5c07"));
                                break;
                            case 1:
                                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                mapContainer.setBackgroundColor(Color.parseColor("#CCf3f5f2"));
                                break;
                            case 2:
                                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                mapContainer.setBackgroundColor(Color.parseColor("#CCf3f5f2"));
                                break;
                        }
                    } else
                        Toast.makeText(UserMarkers.this, "مشکل در انجام عملیات تغییر نقشه", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(UserMarkers.this, "مشکل در اجرای عملیات" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String r = e.getMessage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                try {
                    if (map != null)
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    else
                        Toast.makeText(UserMarkers.this, "مشکل در انجام عملیات تغییر نقشه", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(UserMarkers.this, "مشکل در اجرای عملیات" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String r = e.getMessage();
                }
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        // Selects the current text so that typing replaces it, and opens the suggestion list if it
        // is closed.
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBox.selectAll();
                if (!searchBox.isPopupShowing()) {

                    searchBox.showDropDown();
                }
            }
        });

        // Toggles between the title spinner and the search box. Entering search mode needs
        // markerTitles, so with no saved titles the button does nothing. The suggestion adapter is
        // rebuilt from the current titles each time search opens.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (searchMode) {
                        Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                        Animation aniFade1 = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        searchBox.setAnimation(aniFade);
                        searchBox.setVisibility(View.GONE);
                        titleSpinner.setAnimation(aniFade1);
                        titleSpinner.setVisibility(View.VISIBLE);
                        searchButton.setAnimation(aniFade1);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchMode = false;
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } else {
                        if (markerTitles != null) {
                            searchBox.setText("");
                            searchBox.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), markerTitles));
                            Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                            Animation aniFade1 = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                            searchBox.setAnimation(aniFade1);
                            searchBox.setVisibility(View.VISIBLE);
                            titleSpinner.setAnimation(aniFade);
                            titleSpinner.setVisibility(View.GONE);
                            searchButton.setAnimation(aniFade);
                            searchButton.setBackgroundResource(R.mipmap.close);
                            searchBox.requestFocus();
                            searchMode = true;
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                        }
                    }
                } catch (Exception e) {
                    String r = e.getMessage();
                    Toast.makeText(UserMarkers.this, "مشکل در عملیات E_ivSerachMaps" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            // Acts only when the whole text equals a known title, ignoring case, as happens when a
            // suggestion is picked or a full title is typed. Partial text is ignored.
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                try {
                    if (hasTitle(arg0.toString())) {
                        // The spinner moves to the same position. getTitleIndex returns 0 on a
                        // miss, but hasTitle has already ruled that out.
                        titleSpinner.setSelection(getTitleIndex(arg0.toString()));
                        // The fixed entry at index 0 names no row. The camera fits every marker,
                        // and edit and delete are disabled.
                        if (arg0.toString().equals("همه علامت ها")) {
                            showAllMarkers();
                            deleteButton.setEnabled(false);
                            editButton.setEnabled(false);
                        } else {
                            deleteButton.setEnabled(true);
                            editButton.setEnabled(true);
                            moveToMarker(arg0.toString());
                        }

                        // Search mode then ends the same way as pressing the close button.
                        Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                        Animation aniFade1 = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

                        searchBox.setAnimation(aniFade);
                        searchBox.setVisibility(View.GONE);
                        titleSpinner.setAnimation(aniFade1);
                        titleSpinner.setVisibility(View.VISIBLE);
                        titleSpinner.setSelection(getTitleIndex(arg0.toString()));
                        searchButton.setAnimation(aniFade1);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchMode = false;
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getRootView().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    String s = e.getMessage();
                }
            }

            // When the box is emptied, the suggestion list is reopened, posted with a 500 ms
            // delay.
            @Override
            public void afterTextChanged(Editable arg0) {
                if (searchBox.length() == 0) {
                    searchBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchBox.showDropDown();
                        }
                    }, 500);
                }
            }
        });

        // Each selection swaps a SectionFragment numbered position + 1 into the container. It then
        // either fits all markers for the fixed first entry or moves the camera to the chosen
        // marker.
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.containerUserMarker, SectionFragment.newInstance(position + 1)).commit();
                    final String item = (String) parent.getItemAtPosition(position);
                    if (String.valueOf(parent.getItemAtPosition(position)).equals("همه علامت ها")) {
                        showAllMarkers();
                        deleteButton.setEnabled(false);
                        editButton.setEnabled(false);
                    } else {
                        deleteButton.setEnabled(true);
                        editButton.setEnabled(true);
                        moveToMarker((String) parent.getItemAtPosition(position));
                    }
                } catch (Exception e) {
                    String r = e.getMessage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(UserMarkers.this, "هیچ  دستگاهی انتخاب نشده است", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds bounds over every marker's position, hiding any open info window along the way. The
     * camera then animates to fit those bounds with 35 px padding once the map reports it has
     * loaded.
     */
    public final void showAllMarkers() {
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        CameraUpdate update;
        try {
            LatLngBounds bounds;
            if (markers != null && markers.size() > 0) {
                for (int j = 0; j < markers.size(); j++) {
                    bld.include(markers.get(j).getPosition());
                    if ((markers.get(j).isInfoWindowShown()))
                        markers.get(j).hideInfoWindow();
                }
            }
            // With no markers the builder has no points, so build() throws IllegalStateException,
            // which ends in the toast below.
            bounds = bld.build();
            final CameraUpdate update0 = CameraUpdateFactory.newLatLngBounds(bounds, 35);
            update = update0;

            // The camera move waits for this callback instead of running at once.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(update);
                }
            });
        } catch (Exception e) {
            String s = e.getMessage() + "";
            Toast.makeText(this, "مشکل در نمایش همه علامت ها" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Case-insensitive linear search over markerTitles. If markerTitles is null the loop throws,
     * the catch shows a toast, and false is returned.
     */
    public final boolean hasTitle(String title) {
        boolean has = false;
        try {
            for (String markerTitle : markerTitles) {
                if (markerTitle.equalsIgnoreCase(title)) {
                    has = true;
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در پردازش" + e.getMessage(), Toast.LENGTH_SHORT).show();
            String r = e.getMessage();
        }
        return has;
    }

    /**
     * Returns the position of the first case-insensitive match, or 0 when nothing matches or
     * markerTitles is null, so callers land on the first entry on a miss. For example, titles
     * [fixed entry, A, B] and the title "b" give 2.
     */
    public final int getTitleIndex(String title) {
        int index = 0;
        try {
            for (int i = 0; i < markerTitles.length; i++) {
                if (markerTitles[i].equalsIgnoreCase(title)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در دریافت اطلاعات" + e.getMessage(), Toast.LENGTH_SHORT).show();
            String r = e.getMessage();
        }
        return index;
    }

    /**
     * Turns a time in seconds into a Persian calendar date followed by hours and minutes in
     * parentheses. It multiplies by 1000 because Date takes milliseconds, formats the Gregorian
     * date as yyyy/MM/dd in the default time zone, and splits on '/' into year, month and day.
     * Those values go to PersianDate, whose string form is used as is. Any failure keeps the
     * fallback text and shows a toast.
     */
    public final String formatTimestamp(Long timestamp) {
        String timeString = "0/0/0";
        try {
            String dateString = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(timestamp * 1000));
            String Hours = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp * 1000));
            String r = "Hours-->" + Hours;
            String year = dateString.split("/")[0];
            String month = dateString.split("/")[1];
            String day = dateString.split("/")[2];
            PersianDate persiancalender = new PersianDate();
            persiancalender.setGregorianDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            timeString = persiancalender + " (" + Hours + ")";
            r = "persiancalender-->" + persiancalender + " " + Hours;
        } catch (Exception e) {
            Toast.makeText(UserMarkers.this, "مشکل در تاریخ خورشیدی" + e.getMessage(), Toast.LENGTH_SHORT).show();
            String r = e.getMessage();
        }
        return timeString;
    }

    /**
     * Runs when the user comes back after onStop started the inactivity timer. The flag is cleared
     * and that timer is cancelled.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (AppState.getInForeground()) {
            session.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    /**
     * Clears the alert flag that dialogs and exit paths set, so a later onStop can start the timer
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        session.setAlertShowing(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
//----------------------Save Layout ID------------------------------------------
        outState.putInt("layoutId", layoutId);
//------------------------------------------------------------------------------
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the inactivity timer only when no alert is flagged, the activity is not leaving on
     * purpose, and the foreground flag is not already set. Setting the flag here is what tells
     * onRestart that a timer is running.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (!AppState.getAlertShowing() && !leaving && !AppState.getInForeground()) {
                session.setInForeground(true);
                session.startInactivityTimer(this);
            }
        } catch (Exception e) {
            String r = e.getMessage();
        }
    }

    /**
     * Rebuilds markerTitles and both adapters from the current user's Title column. For example,
     * three rows give an array of four, with the fixed entry at 0 and the titles at 1 to 3. One
     * row gives an array of one with no fixed entry, so the spinner then shows only that title.
     */
    public final void loadMarkerTitles() {
        // Reset first, so an empty table or a failure leaves markerTitles null, which keeps search
        // mode from opening.
        markerTitles = null;
        SQLiteDatabase db1 = null;
        try {
            db1 = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor c = db1.rawQuery("SELECT Title from " + AppState.markersTable + " WHERE " + "Username" + " = ?",
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            if (c.moveToFirst()) {
                int i = 0;
                // Any row at all makes edit and delete usable. showDefaultView and the fixed-entry
                // selection disable them again.
                deleteButton.setEnabled(true);
                editButton.setEnabled(true);
                if (c.getCount() > 1) {
                    i++;
                    markerTitles = new String[c.getCount() + 1];
                    markerTitles[0] = "همه علامت ها";
                } else {
                    markerTitles = new String[c.getCount()];
                }
                do {
                    markerTitles[i] = c.getString(0);
                    String r = markerTitles[i] + "";
                    i++;
                } while (c.moveToNext());
                if (markerTitles.length > 0) {
                    titleSpinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), markerTitles));
                    searchBox.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), markerTitles));
                    // The search box is sized to the spinner after layout, because getWidth
                    // returns 0 before the spinner has been measured.
                    titleSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            searchBox.getLayoutParams().width = titleSpinner.getWidth();
                        }
                    });
                } else {
                    if (titleSpinner.getAdapter() != null && titleSpinner.getAdapter().getCount() > 0)
                        titleSpinner.setAdapter(null);
                    if (searchBox.getAdapter() != null && searchBox.getAdapter().getCount() > 0)
                        searchBox.setAdapter(null);
                }
            } else {
                // With no rows both adapters are dropped, so the spinner and the suggestions
                // become empty.
                if (titleSpinner.getAdapter() != null && titleSpinner.getAdapter().getCount() > 0)
                    titleSpinner.setAdapter(null);
                if (searchBox.getAdapter() != null && searchBox.getAdapter().getCount() > 0)
                    searchBox.setAdapter(null);
            }
            c.close();
            db1.close();
        } catch (Exception e) {
            String r = e.getMessage();
            Toast.makeText(this, "مشکل در عملیات شناسایی عنوان علامت ها" + e.getMessage(), Toast.LENGTH_SHORT).show();
            db1.close();
        }
    }

    /**
     * Shows a hint 2500 ms later unless false has been stored under this key, which the negative
     * button does. The delayed show is skipped if the activity is finishing by then.
     */
    public final void showFirstTimeHint() {
        if (firstRunPrefs.getBoolean("FirstTImeRunUserMarkers", true)) {
            try {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(UserMarkers.this);
                builder.setTitle("بخش مدیریت علامت ها")
                        .setMessage("هیچ علامتی روی نقشه ثبت نشده است. برای ثبت علامت جدید ، لطفا روی نقطه ای که قصد ایجاد علامت دارید لمس کرده و نگه دارید.").setCancelable(false)
                        .setPositiveButton("بسیار خب", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("دیگر نمایش نده", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = firstRunPrefs.edit();
                                editor.putBoolean("FirstTImeRunUserMarkers", false);
                                editor.apply();
                                dialog.dismiss();
                            }
                        });
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            dialog.show();
                    }
                }, 2500);
            } catch (Exception e) {
                String r = e.getMessage() + "";
            }

        }
    }

    /**
     * Array adapter whose drop-down rows are inflated through ThemedSpinnerAdapter.Helper, so they
     * use the theme passed to setDropDownViewTheme rather than the adapter context's theme.
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        public final ThemedSpinnerAdapter.Helper mThemeWrapper;

        public ThemedArrayAdapter(Context context, String[] stringArray) {
            super(context, android.R.layout.simple_list_item_1, stringArray);
            mThemeWrapper = new ThemedSpinnerAdapter.Helper(context);
        }

        /**
         * Reuses convertView when one is given and inflates a new row only otherwise. Either way,
         * the row's text1 is set to the item at position.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater inflater = mThemeWrapper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
            }
            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mThemeWrapper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mThemeWrapper.setDropDownViewTheme(theme);
        }
    }

    /**
     * Fragment that carries only a section number in its arguments, under section_number. The
     * title spinner creates one per selection, numbered position + 1.
     */
    public static class SectionFragment extends Fragment {
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Saves a new marker in three steps. onPreExecute shows a progress dialog and starts a
     * five-second timer, and doInBackground looks up the address for the point. Then onPostExecute
     * or onCancelled dismisses the dialog and calls addMarker on the UI thread. Arguments must be
     * passed in the order LatLng, title, description.
     */
    public class MarkerSaveTask extends AsyncTask<Object, Void, String> {
        /**
         * Returned as the address when the lookup throws before assigning it.
         */
        public String address = "آدرس پیدا نشد";
        public LatLng location;
        public ProgressDialog progress;
        public String title;
        public String description;
        /**
         * Set to this in onPreExecute so the timer's callback can reach the task.
         */
        public MarkerSaveTask task;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Gives up on the address lookup after five seconds
            CountDownTimer countDownTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Only a task that is still running is cancelled. Cancelling routes the result
                    // to onCancelled instead of onPostExecute, which still saves the marker.
                    if (task.getStatus() == Status.RUNNING)
                        task.cancel(true);
                }
            }.start();
            progress = new ProgressDialog(UserMarkers.this);
            progress.setTitle("درحال ثبت علامت");
            progress.setMessage("لطفا صبر کنید...");
            progress.setIndeterminate(true);
            progress.show();
        }

        @Override
        public String doInBackground(Object... data) {
            location = (LatLng) data[0];
            title = (String) data[1];
            description = (String) data[2];
            try {
                // With the AppState flag off, the address is resolved from the coordinates. With
                // it on, a fixed text is stored and the resolver is not called.
                if (!AppState.getReportEnabled()) {
                    address = AddressResolver.getAddressLine(AddressResolver.getAddresses(location.latitude, location.longitude));
                } else
                    address = "ثبت بصورت آفلاین";
            } catch (Exception ex) {
                String r = ex.getMessage() + "";
                // A lookup failure cancels the task, so onCancelled runs with the initial address
                // text.
                cancel(true);
            }
            return address;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progress.isShowing())
                progress.dismiss();
            addMarker(title, description, location, result);
        }

        /**
         * Receives the value doInBackground returned. A null or empty value is replaced by a fixed
         * error text, so addMarker always gets an address string.
         */
        @Override
        public void onCancelled(String s) {
            if (progress.isShowing())
                progress.dismiss();
            if (s == null || s.equals(""))
                s = "خطا در آدرس";
            addMarker(title, description, location, s);
        }

    }

    /**
     * Redraws every marker of the current user from the table and positions the camera. Each row's
     * marker takes its title from column 5, latitude and longitude from columns 1 and 2, and a
     * snippet joining column 6, a creation line from column 8 and an address line from column 4,
     * so the method depends on the table's column order. With rows, the camera either focuses the
     * newest marker or fits all of them; with none, showDefaultView takes over.
     */
    public final void loadMarkers() {
        SQLiteDatabase db1 = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        CameraUpdate cu;
        Cursor c;
        try {
            // Both collections are cleared before reading, so a reload leaves no earlier markers
            // behind.
            markers.clear();
            map.clear();
            initialLoad = false;
            db1 = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            c = db1.rawQuery("SELECT * from " + AppState.markersTable + " WHERE " + "Username" + " = ?",
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    // Dates are stored by addMarker as seconds in text form. parseLong throws on
                    // anything else, and the catch then shows a toast for the whole load.
                    String date = formatTimestamp(Long.parseLong(c.getString(8)));
                    LatLng cord = new LatLng(Double.parseDouble(c.getString(1)), Double.parseDouble(c.getString(2)));
                    lastMarker = map.addMarker(new MarkerOptions()
                            .position(cord)
                            .title(c.getString(5))
                            .anchor(0.0f, 1.0f)
                            .rotation(0f)
                            .draggable(false)
                            .snippet(c.getString(6) + "\n" + "تاریخ ایجاد: " + date + "\n" + "آدرس: " + c.getString(4))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    markers.add(lastMarker);
                    builder.include(lastMarker.getPosition());
                    i++;
                } while (c.moveToNext());
                // lastMarker here is the marker built from the last row read.
                if (focusNewMarker) {
                    // With AutoZoom off the current zoom is kept; when it is on or unset, zoom 15
                    // is used.
                    if (!settings.getBoolean("AutoZoom", true))
                        cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lastMarker.getPosition().latitude,
                                lastMarker.getPosition().longitude), map.getCameraPosition().zoom);
                    else
                        cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lastMarker.getPosition().latitude,
                                lastMarker.getPosition().longitude), 15);
                    lastMarker.showInfoWindow();
                    map.animateCamera(cu);
                    focusNewMarker = false;
                    // i equals the row count, which is the last index of markerTitles when the
                    // fixed entry sits at 0. With a single title there is no fixed entry, so index
                    // 0 is that title. For example, four rows give markerTitles of length five and
                    // selection 4.
                    if (titleSpinner.getAdapter().getCount() == 1)
                        titleSpinner.setSelection(0);
                    else
                        titleSpinner.setSelection(i);
                } else {
                    // The fit waits for the map-loaded callback, and 35 is the padding in pixels.
                    final CameraUpdate update2 = CameraUpdateFactory.newLatLngBounds(builder.build(), 35);
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            map.animateCamera(update2);
                        }
                    });
                }
            } else
                showDefaultView();
            c.close();
            db1.close();
        } catch (Exception e) {
            String s = e.getMessage() + "";
            Toast.makeText(this, "مشکل در عملیات بازگردانی علامت ها" + e.getMessage(), Toast.LENGTH_SHORT).show();
            db1.close();
        }
    }

    /**
     * Returning null from getInfoWindow keeps the default window frame and fills it with
     * getInfoContents. That content is a bold, centred title above the snippet, which carries the
     * multi-line text built in loadMarkers.
     */
    public final void installInfoWindowAdapter() {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                // Style 1 is Typeface.BOLD.
                title.setTypeface(null, 1);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.BLUE);
                snippet.setText(marker.getSnippet());
                snippet.setBackgroundColor(Color.parseColor("#FFD0D7D1"));

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
    }

    /**
     * Finds the first marker whose title equals the given one exactly (case-sensitive, unlike
     * hasTitle) and animates the camera to it. It keeps the current zoom when AutoZoom is off and
     * uses 15 otherwise, then opens the marker's info window. An empty list gives only a toast,
     * and no match does nothing.
     */
    public final void moveToMarker(String title) {
        try {
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).getTitle().equals(title)) {
                        CameraUpdate cu;
                        if (!settings.getBoolean("AutoZoom", true))
                            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(i).getPosition().latitude,
                                    markers.get(i).getPosition().longitude), map.getCameraPosition().zoom);
                        else
                            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(i).getPosition().latitude,
                                    markers.get(i).getPosition().longitude), 15);
                        map.animateCamera(cu);
                        markers.get(i).showInfoWindow();
                        break;
                    }
                }
            } else {
                Toast.makeText(this, "مشکل در تغییر آیکن", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            String s = e.getMessage() + "";
        }
    }

    /**
     * Validates the title, draws the marker and inserts the row, then rebuilds everything with
     * focusNewMarker set, so the camera ends on the new marker. The title must not equal a stored
     * title and must be longer than two characters: "ab" is rejected and "abc" is accepted.
     */
    public final void addMarker(String title, String description, LatLng location, String Address) {
        SQLiteDatabase db1 = null;
        try {
            boolean found = false;
            db1 = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor c = db1.rawQuery("SELECT Title from " + AppState.markersTable + " WHERE " + "Username" + " = ?",
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            // The title may not repeat a stored marker title or, when markers exist, a vehicle name
            if (c.moveToFirst()) {
                do {
                    if (c.getString(0).equalsIgnoreCase(title)) {
                        found = true;
                        break;
                    }
                } while (c.moveToNext());
                if (carNames != null) {
                    for (int i = 0; i < carNames.length; i++) {
                        if (carNames[i].equalsIgnoreCase(title)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                if (title.length() > 2) {
                    // The marker is drawn before the insert. The reload below clears it and draws
                    // it again from the table.
                    lastMarker = map.addMarker(new MarkerOptions()
                            .position(location)
                            .title(title)
                            .anchor(0.0f, 1.0f)
                            .rotation(0f)
                            .draggable(false)
                            .snippet(description)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    lastMarker.showInfoWindow();
                    markers.add(lastMarker);
                    // The creation time is stored in whole seconds, so 5,250 ms becomes 5, and
                    // formatTimestamp multiplies it back by 1000.
                    Long longV = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000;
                    String se = longV + "";
                    // Columns are named here, so the VALUES order follows this list and not the
                    // table's own column order, which loadMarkers reads by position.
                    final String INSERT =
                            "INSERT INTO " + AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) " + "VALUES" + " (?,?,?,?,?,?,?,?)";
                    String s = INSERT + "";
                    // Coordinates and date are stored as text, and loadMarkers parses them back
                    // with parseDouble and parseLong.
                    db1.execSQL(INSERT, new Object[]{
                            String.valueOf(location.latitude),
                            String.valueOf(location.longitude),
                            userPrefs.getString("UserName", "demo").toLowerCase(),
                            Address,
                            title,
                            description,
                            "0",
                            String.valueOf(longV)});
                    focusNewMarker = true;
                    loadMarkerTitles();
                    loadMarkers();
                } else
                    Toast.makeText(this, "عنوان وارد شده صحیح نمیباشد", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, "عنوان وارد شده قبلا ثبت شده است", Toast.LENGTH_SHORT).show();
            c.close();
            db1.close();
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای عملیات علامتگذاری" + e.getMessage(), Toast.LENGTH_SHORT).show();
            String s = e.getMessage() + "";
            // On failure, lastMarker is removed from the map.
            if (lastMarker != null)
                lastMarker.remove();
        }
    }

    /**
     * Builds the menu icon toggle. Both axes shrink from 1.0 to 0.2 in 50 ms, then grow back to
     * 1.0 in 150 ms with an overshoot tension of 2. The image is swapped as the grow starts,
     * picking the close or menu icon from the menu's open state at that moment, so the change
     * happens while the icon is smallest.
     */
    public final void setupMenuAnimation() {
        final AnimatorSet setRightOut = new AnimatorSet();
        ObjectAnimator disappearScaleX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator disappearScaleY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator appearScaleX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator appearScaleY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        disappearScaleX.setDuration(50);
        disappearScaleY.setDuration(50);
        appearScaleX.setDuration(150);
        appearScaleY.setDuration(150);

        appearScaleX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                menu.getMenuIconView().setImageResource(menu.isOpened() ? R.mipmap.ic_close : R.mipmap.ic_menu);
            }
        });

        setRightOut.play(disappearScaleX).with(disappearScaleY);
        setRightOut.play(appearScaleX).with(appearScaleY).after(disappearScaleX);
        setRightOut.setInterpolator(new OvershootInterpolator(2f));

        menu.setIconToggleAnimatorSet(setRightOut);
    }

    /**
     * Used when the user has no markers. Edit and delete are disabled, the camera moves to the
     * AppState default point at zoom 11 if the map exists, and the first-run hint is offered.
     */
    public final void showDefaultView() {
        deleteButton.setEnabled(false);
        editButton.setEnabled(false);
        if (map != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(AppState.defaultLatitude, AppState.defaultLongitude), 11);
            map.animateCamera(update);
        }

        showFirstTimeHint();
    }

    /**
     * Installs the map's click, long-click, marker-click and camera listeners, plus the zoom
     * buttons. It needs map to be set, so onMapReady calls it.
     */
    public final void setMapListeners() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng cord) {
                // A tap on the map closes the floating menu if it is open.
                if (menu.isOpened())
                    menu.close(true);
            }
        });

        // A long press opens the new-marker dialog for that point. Confirming hands the point,
        // title and description to MarkerSaveTask, which ends in addMarker.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng cord) {
                try {
                    ((InputMethodManager) UserMarkers.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    final Context context = UserMarkers.this;
                    LayoutInflater li = LayoutInflater.from(context);
                    View promptsView = li.inflate(R.layout.activity_adding_new_marker_setting, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setView(promptsView);
                    final EditText titleInput = promptsView.findViewById(R.id.etMarkerTitle);
                    final EditText descriptionInput = promptsView.findViewById(R.id.etDexcriptionTitle);
                    titleInput.requestFocus();
                    alertDialogBuilder.setCancelable(false).setTitle("ثبت علامت جدید").setCancelable(false)
                            .setPositiveButton("ثبت علامت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new MarkerSaveTask().execute(cord, titleInput.getText().toString(), descriptionInput.getText().toString());
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                }
                            })
                            .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    Toast.makeText(UserMarkers.this, "مشکل در اجرای عملیات علامتگذاری" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String s = e.getMessage() + "";
                }
            }
        });

        // Returning true consumes the click, so the map's default camera move and info window do
        // not happen; this listener does both itself.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {
                    if (markers != null && markers.size() > 0) {
                        // Every marker sharing the clicked title is visited, not just the first
                        // one.
                        for (int i = 0; i < markers.size(); i++) {
                            if (markers.get(i).getTitle().equals(marker.getTitle())) {
                                CameraUpdate cu;
                                if (!settings.getBoolean("AutoZoom", true))
                                    cu = CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(i).getPosition().latitude,
                                            markers.get(i).getPosition().longitude), map.getCameraPosition().zoom);
                                else
                                    cu = CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(i).getPosition().latitude,
                                            markers.get(i).getPosition().longitude), 15);
                                map.animateCamera(cu);
                                markers.get(i).showInfoWindow();
                            }
                        }
                    }
                    // getIndex returns 0 when there is no match, which selects the first entry.
                    titleSpinner.setSelection(getIndex(marker.getTitle()));
                    // In search mode the box text is set to the title, which makes the text
                    // watcher select it and leave search mode.
                    if (searchMode) {
                        searchBox.setText(titleSpinner.getSelectedItem().toString());
                    }
                    if (!marker.isInfoWindowShown())
                        marker.showInfoWindow();
                } catch (Exception e) {
                    Toast.makeText(UserMarkers.this, "مشکل در هنگام تغییر دستگاه" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    String s = e.getMessage() + "";
                }
                return true;
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition pos) {
                try {
                    currentZoom = pos.zoom;
                    zoomInButton.setEnabled(currentZoom >= maxZoom ? false : true);
                    // Zoom in is disabled at or above maxZoom. Zoom out is disabled at or below
                    // minZoom and also at exactly 2. For example, with minZoom 3 and zoom 2.5,
                    // zoom out is disabled; at zoom 4 it is enabled.
                    zoomOutButton.setEnabled(currentZoom <= minZoom ? false : currentZoom != 2 ? true : false);
                } catch (Exception e) {
                    String s = e.getMessage();
                    Toast.makeText(UserMarkers.this, "مشکل در دریافت اطلاعات" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                map.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                map.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });

    }

    /**
     * Same search as getTitleIndex: the first case-insensitive match, or 0 when nothing matches or
     * markerTitles is null.
     */
    private int getIndex(String name) {
        int index = 0;
        try {
            for (int i = 0; i < markerTitles.length; i++) {
                if (markerTitles[i].equalsIgnoreCase(name)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(UserMarkers.this, "مشکل در  " + "getIndex" + e.getMessage(), Toast.LENGTH_SHORT).show();
            String s = e.getMessage() + "";
        }
        return index;
    }

    /**
     * Stores the map and hides its built-in toolbar and zoom controls; zooming goes through
     * zoomInButton and zoomOutButton. It reads the zoom limits the camera listener compares
     * against, then installs the info window adapter and listeners before loadMarkers, so the
     * first markers drawn already use them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        maxZoom = map.getMaxZoomLevel();
        minZoom = map.getMinZoomLevel();
        map.getUiSettings().setCompassEnabled(true);
        installInfoWindowAdapter();
        setMapListeners();
        loadMarkers();
    }
}
