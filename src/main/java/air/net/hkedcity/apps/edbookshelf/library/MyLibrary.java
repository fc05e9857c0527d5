/*
 * Main tabbed screen that hosts either the book list (LibraryFragment) or settings
 * (SettingsFragment) in one frame container, switched from the bottom navigation bar. Each resume,
 * and each tap on the library tab, runs checkLoginStatus. That check expires a remembered login
 * after 10 days. Otherwise it starts a LoginCheckTask, refreshes books through FetchBooksTask or
 * showBookList, or sends the user to a login or logout activity. Filter, sort and search state
 * live in static BookshelfHelper fields, and one shared fragmentArgs bundle carries type, view
 * mode and select mode to every fragment shown. The static pendingSettings flag makes the next
 * showBookList open settings instead of books.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.LogoutCasActivity;
import air.net.hkedcity.apps.edbookshelf.activity.RedeemActivity;
import air.net.hkedcity.apps.edbookshelf.fragment.LibraryFragment;
import air.net.hkedcity.apps.edbookshelf.fragment.StorageFragment;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.task.FetchBooksTask;
import air.net.hkedcity.apps.edbookshelf.task.LoginCheckTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.databinding.ObservableField;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.openid.appauthdemo.LoginOnEnterActivity;

/**
 * bookSpinner, redeemText, selectModeText and progressDialog are static but reassigned in every
 * onCreate, so after reloadApp they refer to the newest instance's views.
 */
public class MyLibrary extends AppCompatActivity implements LibraryCallbacks, SettingsFragment.SettingsHost {
    public static TextView redeemText, selectModeText;
    /**
     * When true, showBookList shows settings instead of books and then clears the flag; the
     * spinner listener also skips showBookList while it is set.
     */
    public static boolean pendingSettings;
    public static Spinner bookSpinner;
    public static Spinner sortSpinner;
    private Toolbar toolbar;
    private RelativeLayout redeemLayout, toolLayout;
    public RelativeLayout viewModeLayout;
    private BottomNavigationView bottomMenu;
    private Fragment currentFragment;
    /**
     * The single Bundle handed to every fragment through showFragment; keys persist between puts,
     * so view_mode_only set by toggleViewMode stays true until showBookList's rebuild branch
     * resets it to false.
     */
    private Bundle fragmentArgs;
    public static ArrayList<LibraryBean> books = new ArrayList<>();
    /**
     * Mirrors BookshelfHelper.filterIndex, the spinner position used as the fragment's "type".
     */
    int filterType = 0;
    public ImageView gridModeIcon, listModeIcon;
    /**
     * True for list view, false for grid; read from the SP_VIEW_MODE preference in onCreate and
     * flipped only by toggleViewMode here.
     */
    public boolean listMode = false;
    public static ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        BookshelfHelper.setAppLocale(MyLibrary.this);
        setContentView(R.layout.tab_base);
        // reset view/display mode for new account
        Intent intent = getIntent();
        // Grid mode is written to SP_VIEW_MODE before listMode is read from it below, so a new
        // account starts in grid view with filter 0, no select mode, empty search and sort 0.
        if (intent.getBooleanExtra("newLogin", false)) {
            AppUtils.putPrefString(getActivity(), "SP_VIEW_MODE", getApplicationContext().getResources().getString(R.string.grid_mode));
            BookshelfHelper.filterIndex = 0;
            LibraryFragment.selectMode = false;
            BookshelfHelper.searchQuery = "";
            BookshelfHelper.sortIndex = 0;
        }
        toolbar = findViewById(R.id.tool_bar);
        bookSpinner = findViewById(R.id.book_spin);
        viewModeLayout = findViewById(R.id.view_mode);
        redeemText = findViewById(R.id.redeem);
        toolLayout = findViewById(R.id.relative_tool);
        redeemLayout = findViewById(R.id.rv_act_lib_redeem);
        selectModeText = findViewById(R.id.select_mode);
        bottomMenu = findViewById(R.id.bottom_menu);
        gridModeIcon = findViewById(R.id.grid_mode);
        listModeIcon = findViewById(R.id.list_mode);
        fragmentArgs = new Bundle();
        setSupportActionBar(toolbar);
        // setSupportActionBar was just called with the toolbar, so the action bar is present;
        // requireNonNull throws otherwise.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        // fragment load dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.fetch));
        progressDialog.setCancelable(false);
        // initialize display mode
        listMode = AppUtils.getPrefString(MyLibrary.this, "SP_VIEW_MODE", getString(R.string.grid_mode)).equals(getString(R.string.list_mode));
        if(listMode){
            listModeIcon.setVisibility(View.VISIBLE);
            gridModeIcon.setVisibility(View.INVISIBLE);
        }else{
            gridModeIcon.setVisibility(View.VISIBLE);
            listModeIcon.setVisibility(View.INVISIBLE);
        }
        // initialize Spinner
        bookSpinner.getBackground().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.view_spinner, getResources().getStringArray(R.array.filter_list));
        spinnerAdapter.setDropDownViewResource(R.layout.view_spinner);
        bookSpinner.setAdapter(spinnerAdapter);
        bookSpinner.setSelected(false);
        // Restores the filter saved in BookshelfHelper.filterIndex, which the reset above sets to
        // 0 on a new login.
        bookSpinner.setSelection(BookshelfHelper.filterIndex, true);
        // initialize OnClickListener
        viewModeLayout.setOnClickListener(this::toggleViewMode);
        redeemLayout.setOnClickListener(this::openRedeem);
        // Stores the chosen position in both BookshelfHelper.filterIndex and filterType, refills
        // fragmentArgs from the current mode flags, then redisplays the list.
        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BookshelfHelper.filterIndex = position;
                filterType = position;
                fragmentArgs.putInt("type", filterType);
                if(listMode) {
                    fragmentArgs.putString("view_mode", getResources().getString(R.string.list_mode));
                }else{
                    fragmentArgs.putString("view_mode", getResources().getString(R.string.grid_mode));
                }
                fragmentArgs.putBoolean("select_mode", LibraryFragment.selectMode);
                // Skipped while pendingSettings is set, so a spinner selection neither opens
                // settings nor clears the flag.
                if(!pendingSettings) showBookList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // init nav bar item click listener
        bottomMenu.setOnNavigationItemSelectedListener(this::onNavItemSelected);
    }

    /**
     * The progress dialog is dismissed first so it does not stay over whichever tab is shown next;
     * returning true marks the item as selected, and unknown ids return false.
     */
    private boolean onNavItemSelected(MenuItem item){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (item.getItemId()){
            case R.id.MyLibrary:
                toolLayout.setVisibility(View.VISIBLE);
                redeemLayout.setVisibility(View.GONE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                // Dropping a settings reference lets checkLoginStatus reach refreshBooks, which
                // needs currentFragment to be null or a LibraryFragment, and makes showBookList
                // build a new LibraryFragment.
                if (currentFragment != null && !(currentFragment instanceof LibraryFragment)) {
                    currentFragment = null;
                }
                checkLoginStatus();
                return true;
            case R.id.settings:
                toolbar.setTitle(getResources().getString(R.string.action_settings));
                toolLayout.setVisibility(View.GONE);
                redeemLayout.setVisibility(View.GONE);
                currentFragment = new SettingsFragment();
                showFragment(currentFragment);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Example: with listMode false it puts list_mode, shows the list icon and sets listMode to
     * true, then replaces the content with a new LibraryFragment flagged view_mode_only; the
     * SP_VIEW_MODE preference is not written here.
     */
    private void toggleViewMode(View view){
        fragmentArgs.putInt("type", filterType);
        if(listMode) {
            fragmentArgs.putBoolean("view_mode_only", true);
            fragmentArgs.putString("view_mode", getResources().getString(R.string.grid_mode));
            gridModeIcon.setVisibility(View.VISIBLE);
            listModeIcon.setVisibility(View.INVISIBLE);
        }else{
            fragmentArgs.putBoolean("view_mode_only", true);
            fragmentArgs.putString("view_mode", getResources().getString(R.string.list_mode));
            listModeIcon.setVisibility(View.VISIBLE);
            gridModeIcon.setVisibility(View.INVISIBLE);
        }
        listMode = !listMode;
        fragmentArgs.putBoolean("select_mode", LibraryFragment.selectMode);
        showFragment(new LibraryFragment());
    }

    private void openRedeem(View view){
        // A network type greater than 0 is treated as connected; otherwise only a toast is shown.
        if(AppUtils.getNetworkType(getApplicationContext())>0){
            this.startActivity(new Intent(getActivity(), RedeemActivity.class));
        }else{
            AppUtils.showToast(getActivity(), this.getString(R.string.unabletoconnect));
        }
    }

    @Override
    public void showBookList(){
        filterType = BookshelfHelper.filterIndex;
        if(!pendingSettings){  // pendingSettings=false => not from settings
            // A LibraryFragment that is not added yet cannot be refreshed in place, so it falls
            // through and is replaced.
            if (currentFragment != null && currentFragment instanceof LibraryFragment && currentFragment.isAdded()) {
                ((LibraryFragment) currentFragment).setType(filterType);
                if (listMode)
                    ((LibraryFragment) currentFragment).setViewMode(getResources().getString(R.string.list_mode));
                else
                    ((LibraryFragment) currentFragment).setViewMode(getResources().getString(R.string.grid_mode));
                ((LibraryFragment) currentFragment).refresh();
                return;
            }
            fragmentArgs.putInt("type", filterType);
            if(listMode) {
                fragmentArgs.putString("view_mode", getResources().getString(R.string.list_mode));
            }else{
                fragmentArgs.putString("view_mode", getResources().getString(R.string.grid_mode));
            }
            fragmentArgs.putBoolean("select_mode", LibraryFragment.selectMode);
            // Reset so a fragment built here does full loading rather than the view-mode-only path
            // set by toggleViewMode.
            fragmentArgs.putBoolean("view_mode_only", false);
            currentFragment = new LibraryFragment();
            showFragment(currentFragment);
        }else{
            if(progressDialog.isShowing())progressDialog.dismiss();
            pendingSettings = false;
            Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.action_settings));
            // Keeps the bottom bar's highlighted item in step with the settings page shown below.
            bottomMenu.setSelectedItemId(R.id.settings);
            toolLayout.setVisibility(View.GONE);
            redeemLayout.setVisibility(View.GONE);
            currentFragment = new SettingsFragment();
            showFragment(currentFragment);
        }
    }

    /**
     * Records the fragment as currentFragment, then swaps it into frame_container with the shared
     * fragmentArgs; commitAllowingStateLoss still commits after the activity state is saved,
     * accepting that the change may be lost on restore.
     */
    public void showFragment(Fragment fragment){
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        fragment.setArguments(fragmentArgs);
        transaction.commitAllowingStateLoss();
    }

    private void checkLoginStatus(){
        long loginTime = AppUtils.getPrefLong(getActivity(), "SP_LOGIN_TIME", 0L);
        long timeCurrent = System.currentTimeMillis();
        long durationMills = timeCurrent - loginTime;
        // toDays truncates, so 9 days 23 hours gives 9 and is not yet expired, while 10 days
        // exactly expires it; a loginTime of 0 skips the expiry test.
        long days = TimeUnit.MILLISECONDS.toDays(durationMills);
        if(loginTime != 0L && days >= 10) { // remembered login has expired
            if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                        .setTitle(getResources().getString(R.string.remeberMeExpOnline))
                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> logoutCas(dialog, which)).show();
            } else {
                new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                        .setTitle(getResources().getString(R.string.remeberMeExpOffline))
                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> logoutOffline(dialog, which)).show();
            }
        }else{
            // Cleared to -1 on every non-expired check, before any of the branches below.
            AppUtils.putPrefInt(this, "SP_BOOK_ID", -1);
            if (AppUtils.getPrefBoolean(getApplicationContext(), "SP_LOGIN_STATUS", false)) {
                // A user id above 0 and a connection are both needed to start the login check;
                // otherwise books are refreshed only if the library is, or would be, the displayed
                // page.
                if(AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0)>0 && AppUtils.getNetworkType(getApplicationContext()) > 0) {
                    if (!progressDialog.isShowing()) progressDialog.show();
                    new LoginCheckTask(getActivity(), this).execute();
                }else {
                    if (currentFragment == null || currentFragment instanceof LibraryFragment) {
                        refreshBooks();
                    }
                }
            } else {
                if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                    Intent i;
                    // Set by logoutOffline, so the first online start after an offline logout
                    // opens the logout page once and clears the flag; later starts go to login.
                    if(AppUtils.getPrefBoolean(getApplicationContext(), "SP_OFFLINE_LOGOUT", false)){
                        i = new Intent(getActivity(), LogoutCasActivity.class);
                        AppUtils.putPrefBoolean(getApplicationContext(), "SP_OFFLINE_LOGOUT", false);
                    }else{
                        i = new Intent(this, LoginOnEnterActivity.class);
                    }
                    startActivity(i);
                    finish();
                } else { // offline
                    new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                            .setTitle(getResources().getString(R.string.unabletoconnect))
                            .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> exitAppAfterKick(dialog, which)).show();
                }
            }
        }
    }

    @Override
    public void clearCache(ObservableField<String> totalMemory) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StorageFragment fragment = new StorageFragment();
        Bundle args = new Bundle();
        args.putString("totalMemory", totalMemory.get());
        fragment.setArguments(args);
        fragment.observeStorageSize(totalMemory);
        transaction.replace(R.id.frame_container, fragment);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.manage_storage));
        transaction.addToBackStack(null);
        bottomMenu.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        transaction.commit();
    }
    @Override
    public void onBackPressed(){
        // popBackStack only enqueues the pop, so the count read next still includes the entry
        // being removed; a count of 1 means the storage page was on top.
        getSupportFragmentManager().popBackStack();
        int backCounts = getSupportFragmentManager().getBackStackEntryCount();
        boolean quit = true;
        // Coming back from the storage page restores the settings title, bottom bar and a fresh
        // SettingsFragment instead of asking to quit.
        if (currentFragment != null && currentFragment instanceof SettingsFragment && backCounts == 1){
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.action_settings));
            bottomMenu.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.GONE);
            redeemLayout.setVisibility(View.GONE);
            currentFragment = new SettingsFragment();
            showFragment(currentFragment);
            quit = false;
        }
        // From any other state the user is asked to quit, and "yes" kills the process.
        if (quit) {
            new AlertDialog.Builder(this,R.style.LightDialogTheme)
                    .setTitle(getResources().getString(R.string.quit))
                    .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> exitAppOnQuit(dialog, which))
                    .setNegativeButton(getResources().getString(R.string.no), null).show();
        }
    }

    @Override
    public void reloadApp(){
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.action_settings);
        startActivity(new Intent(getActivity(), MyLibrary.class));
        finish();
    }

    @Override
    public void reloadBooks(){
        // Ignored while settings or storage is current, so a background reload does not swap out
        // those pages.
        if (currentFragment == null || currentFragment instanceof LibraryFragment) {
            refreshBooks();
        }
    }
    @Override
    public void onUserKicked() {
        // Dismissed before the dialog so the non-cancelable progress dialog does not block it; the
        // dialog's button leads to the login screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.showDialog(this, getResources().getString(R.string.kick_user_title), getResources().getString(R.string.kick_user), (dialog, which)->goToLogin(dialog, which));
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onConfigurationChanged is called only for changes the activity handles itself, and then
        // onCreate does not rerun, so the locale is applied again here.
        BookshelfHelper.setAppLocale(this);
    }

    /**
     * Logged in and online: shows progress and starts FetchBooksTask. Logged in and offline: calls
     * showBookList directly. Logged out: goes to login if online, otherwise shows a no-connection
     * message.
     */
    private void refreshBooks(){
        if (AppUtils.getPrefBoolean(getApplicationContext(), "SP_LOGIN_STATUS", false)) {
            if (!progressDialog.isShowing()) progressDialog.show();
            if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                new FetchBooksTask(getActivity(), this).execute();
            } else {
                showBookList();
            }
        } else {
            if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                startActivity(new Intent(getApplicationContext(), LoginOnEnterActivity.class));
                finish();
            } else {
                AppUtils.showMessage(getApplicationContext(), getResources().getString(R.string.unabletoconnect));
            }
        }
    }

    private static void exitAppOnQuit(DialogInterface d, int id){
        // killProcess ends the whole process at once, without finishing activities or running
        // their remaining lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void exitAppAfterKick(DialogInterface d, int id){
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void goToLogin(DialogInterface d, int id){
        Intent i = new Intent(getApplicationContext(), LoginOnEnterActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Zeroing SP_LOGIN_TIME disables the 10-day expiry test until a new time is stored, and
     * SP_LOGIN_STATUS false makes the next checkLoginStatus take the logged-out path.
     */
    private void logoutCas(DialogInterface d, int id){
        AppUtils.putPrefBoolean(getApplicationContext(), "SP_LOGIN_STATUS", false);
        AppUtils.putPrefString(getApplicationContext(), "SP_JWT", "");
        AppUtils.putPrefLong(getApplicationContext(), "SP_LOGIN_TIME", 0L);
        // redirect to cas logout page in logoutcasactivity
        startActivity(new Intent(getActivity(), LogoutCasActivity.class));
        finish();
    }

    private void logoutOffline(DialogInterface d, int id){
        // set login status to false
        AppUtils.putPrefBoolean(getApplicationContext(), "SP_LOGIN_STATUS", false);
        AppUtils.putPrefString(getApplicationContext(), "SP_JWT", "");
        AppUtils.putPrefLong(getApplicationContext(), "SP_LOGIN_TIME", 0L);
        // Checked by checkLoginStatus on a later online start to open the logout page, since it
        // cannot be opened while offline.
        AppUtils.putPrefBoolean(getApplicationContext(), "SP_OFFLINE_LOGOUT", true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Dismissed so the dialog is not left attached while the activity is not in the
        // foreground.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Also runs right after the first onCreate, when currentFragment is still null, so it
        // drives the initial load; it is skipped while settings or storage is current.
        if (currentFragment == null || currentFragment instanceof LibraryFragment) {
            checkLoginStatus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow shown on the storage page goes through onBackPressed, which returns to
        // settings.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns this activity wherever a Context or Activity is passed.
     */
    private MyLibrary getActivity(){
        return this;
    }
}
