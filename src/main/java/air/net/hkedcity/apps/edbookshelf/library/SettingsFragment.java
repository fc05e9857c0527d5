/*
 * Shows the settings tab: screen brightness, display language, downloaded storage size with a
 * cache-clear action, login or logout, the app version and the current user. Choices persist
 * through AppUtils preferences. Actions that reach beyond this screen go to the hosting activity
 * through SettingsHost, which onAttach requires the activity to implement. onCreateView binds the
 * views and must run before loadLanguages, since that method writes to the static langSelectView
 * it assigns. The storage size travels to the host as an ObservableField, and when the host sets
 * it to "-1" the size is recomputed from the database.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.adapter.LanguageAdapter;
import air.net.hkedcity.apps.edbookshelf.activity.LogoutCasActivity;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.openid.appauthdemo.LoginOnEnterActivity;

public class SettingsFragment extends Fragment implements LanguageAdapter.OnLanguageChangedListener {

    private SeekBar brightnessBar;
    /**
     * Last slider value at or above 20, on the 0..255 scale that window brightness is divided
     * from; written to SP_BRIGHTNESS when a drag ends.
     */
    private int brightness = 128;
    /**
     * Shared with the host through clearCache; holds the formatted total download size.
     */
    private ObservableField<String> storageValue = new ObservableField<String>("");
    /**
     * Static, together with choiceDialog below, so they can be reached without this instance; both
     * are assigned in onCreateView and cleared in onDestroyView.
     */
    public static TextView langSelectView;
    private TextView loginButton;
    private TextView storageText;
    public static AlertDialog choiceDialog;
    private ArrayList<String> languages = new ArrayList<String>();

    private SettingsHost host;
    /**
     * Starts the CAS logout screen and finishes the current activity, removing it from the back
     * stack.
     */
    private void openCasLogout(DialogInterface dialog, int which){
        Intent intent = new Intent(getActivity(), LogoutCasActivity.class);
        startActivity(intent);
        getActivity().finish();
    }
    private void onClearCacheClick(View view) {
        host.clearCache(storageValue);
    }
    private void onLoginClick(View view){
        // The mode is read from the button text that onCreateView sets from SP_LOGIN_STATUS, so
        // the login label means signed out. A positive getNetworkType counts as online; an offline
        // login attempt only shows a message.
        if (loginButton.getText().toString().equals(getResources().getString(R.string.bLogin))){
            if(AppUtils.getNetworkType(getActivity()) > 0){
                Intent intentToLogin = new Intent(getActivity(), LoginOnEnterActivity.class);
                startActivity(intentToLogin);
                getActivity().finish();
            }else{
                AppUtils.showMessage(getActivity(),getResources().getString(R.string.unabletoconnect));
            }
        }else{
            if(AppUtils.getNetworkType(getActivity()) > 0){
                new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                        .setTitle(getResources().getString(R.string.logout))
                        .setPositiveButton(getString(R.string.menuLogout), (dialog, which) -> openCasLogout(dialog, which)
                        )
                        .setNegativeButton(R.string.no, null)
                        .show();

            }else {
                // An offline logout cannot reach the server, so it clears the local session and
                // ends the process instead.
                new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                        .setTitle(getResources().getString(R.string.logoutOfflineExit))
                        .setPositiveButton(getResources().getString(R.string.menuLogout),
                                (dialog, which) -> clearSessionAndExit(dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }
    }
    /**
     * Resets the login status, token and login time and flags an offline logout before killing the
     * process, so the next start reads the signed-out state.
     */
    private void clearSessionAndExit(DialogInterface dialog, int whichButton){
        AppUtils.putPrefBoolean(getActivity(),"SP_LOGIN_STATUS",false);
        AppUtils.putPrefString(getActivity(),"SP_JWT","");
        AppUtils.putPrefLong(getActivity(),"SP_LOGIN_TIME",0);
        AppUtils.putPrefBoolean(getActivity(), "SP_OFFLINE_LOGOUT",true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * Checked hands brightness back to the system and locks the slider. Unchecked reapplies the
     * stored SP_BRIGHTNESS; the default 128 gives 128/255.0f ≈ 0.50.
     */
    private void onBrightnessToggle(View view){
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        if (((CheckBox)view).isChecked()) {
            AppUtils.putPrefBoolean(getActivity(),"SP_SYS_BRIGHTNESS_ENABLED",true);
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(params);
            brightnessBar.setEnabled(false);
        } else {
            AppUtils.putPrefBoolean(getActivity(),"SP_SYS_BRIGHTNESS_ENABLED",false);
            params.screenBrightness = AppUtils.getPrefInt(getActivity(),"SP_BRIGHTNESS",128)/255.0f;
            getActivity().getWindow().setAttributes(params);
            brightnessBar.setEnabled(true);
        }
    }
    /**
     * The adapter is rebuilt on each opening from the current languages list, with this fragment
     * as the listener for the pick.
     */
    private void showLanguageDialog(ListView list, View anchor){
        choiceDialog.show();
        LanguageAdapter langAdapter = new LanguageAdapter(getActivity(), languages, this);
        list.setAdapter(langAdapter);
    }
    public void loadLanguages(){
        languages.clear();
        // With these literals the else branch runs, giving English at index 0 and Chinese at index
        // 1.
        if("PROD".equals("DEV") || "PROD".equals("UAT")) {
            languages.add(getResources().getString(R.string.lang_chinese));
            languages.add(getResources().getString(R.string.lang_english));
        }else{
            languages.add(getResources().getString(R.string.lang_english));
            languages.add(getResources().getString(R.string.lang_chinese));
        }
        // "SP_LANG" is used as an index into languages, so a stored value outside 0..1 throws.
        langSelectView.setText(languages.get(AppUtils.getPrefInt(getActivity(), "SP_LANG",0)));
    }

    @Override
    public void onLanguageChanged(String lang) {
        Locale locale;
        // Chinese is pinned to the Hong Kong region, and any other code becomes a language-only
        // locale. The locale goes to the default and the resource configuration and is stored as
        // SP_LANG_CHANGE. pendingSettings is set before the host reloads.
        if (lang.equals("zh")) {
            locale = new Locale(lang,"HK");
        }else{
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        Configuration config = getContext().getResources().getConfiguration();
        config.locale = locale;
        getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());
        AppUtils.putPrefString(getContext(), "SP_LANG_CHANGE", lang);
        MyLibrary.pendingSettings = true;
        host.reloadApp();
    }

    /**
     * Sums the downloads through BookshelfDao and shows the formatted size. Setting storageValue
     * also fires the change callback, which acts only on "-1".
     */
    public void refreshStorageSize(){
        String fileSize = AppUtils.formatFileSize(BookshelfDao.getTotalDownloadSize(getActivity()));
        storageText.setText(fileSize);
        storageValue.set(fileSize);
    }

    public interface SettingsHost {
        void clearCache(ObservableField<String> size);
        void reloadApp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SettingsHost.
        this.host = (SettingsHost) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_settings, container, false);
        brightnessBar = view.findViewById(R.id.seekBar);
        CheckBox checkBox = view.findViewById(R.id.checkBox_system);
        RelativeLayout languageLayout = view.findViewById(R.id.relative_language);
        RelativeLayout storageLayout = view.findViewById(R.id.relative_storage);
        TextView versionName = view.findViewById(R.id.version_name);
        TextView infoName = view.findViewById(R.id.info_name);
        loginButton = view.findViewById(R.id.login_btn);
        storageText = view.findViewById(R.id.storage_occupy);
        langSelectView = view.findViewById(R.id.lang_select);
        // A positive SP_USER_ID shows the stored SP_ID; zero or a missing value shows the guest
        // label.
        infoName.setText(AppUtils.getPrefInt(getContext(), "SP_USER_ID",0)>0?AppUtils.getPrefString(getContext(), "SP_ID", ""):getResources().getString(R.string.guest));
        // Runs before the callback is added, so this first set does not reach it.
        refreshStorageSize();
        // recompute the storage size when the value is reset to "-1"
        storageValue.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                if(storageValue.get().equals("-1")){
                    refreshStorageSize();
                }
            }
        });

        // Needs langSelectView, which is assigned above.
        loadLanguages();
        //brightness checkbox
        checkBox.setOnClickListener(v -> onBrightnessToggle(v));
        //app version name
        try {
            // If the package lookup fails, the view keeps its layout text.
            versionName.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        //screen brightness
        int brightnessPrefValue = AppUtils.getPrefInt(getActivity(),"SP_BRIGHTNESS",128);
        brightness = brightnessPrefValue;
        brightnessBar.setMax(255);
        brightnessBar.setProgress(brightnessPrefValue);
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The system-brightness flag defaults to true, so on a first run brightness is left to the
        // system and the slider is disabled.
        if(AppUtils.getPrefBoolean(getActivity(),"SP_SYS_BRIGHTNESS_ENABLED",true)){
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(layoutParams);
            brightnessBar.setEnabled(false);
            checkBox.setChecked(true);
        }else{
            layoutParams.screenBrightness = brightnessPrefValue/255.0f;
            getActivity().getWindow().setAttributes(layoutParams);
            brightnessBar.setEnabled(true);
            checkBox.setChecked(false);
        }
        if(AppUtils.getPrefBoolean(getActivity(),"SP_LOGIN_STATUS",false)){
            loginButton.setText(getResources().getString(R.string.menuLogout));
        }else{
            loginButton.setText(getResources().getString(R.string.bLogin));
        }
        loginButton.setOnClickListener(v -> onLoginClick(v));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 20 neither changes the window nor updates brightness, so dragging
                // to 0 keeps the last value at or above 20, and that is what onStopTrackingTouch
                // saves. For example, 200 gives 200/255.0f ≈ 0.78.
                if(progress >= 20) {
                    brightnessBar.setProgress(progress);
                    brightness = progress;
                    WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                    layoutParams.screenBrightness =brightness / 255.0f;
                    getActivity().getWindow().setAttributes(layoutParams);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only when a drag ends writes one preference per gesture rather than one
                // per progress step.
                AppUtils.putPrefInt(getActivity(),"SP_BRIGHTNESS",brightness);
            }
        });

        //prepare dialog
        AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogLanguageLayout = getActivity().getLayoutInflater().inflate(R.layout.view_choice, null);
        ListView choiceListView = dialogLanguageLayout.findViewById(R.id.list_choice);
        Button cancelButton = dialogLanguageLayout.findViewById(R.id.btn_cancel);
        // The dialog has no cancel button; because it is cancelable, it closes with the back key.
        cancelButton.setVisibility(View.GONE);
        choiceDialogBuilder.setView(dialogLanguageLayout);
        choiceDialogBuilder.setCancelable(true);
        // Created once per view and shown from the language row; the list adapter is attached only
        // when the dialog opens.
        choiceDialog = choiceDialogBuilder.create();
        languageLayout.setOnClickListener(v -> showLanguageDialog(choiceListView, v));
        storageLayout.setOnClickListener(v -> onClearCacheClick(v));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static view and dialog would otherwise keep the old activity alive. A restarted
        // activity may already have set its own, which stay.
        if (langSelectView == getView().findViewById(R.id.lang_select)) {
            langSelectView = null;
            choiceDialog = null;
        }
    }
}
