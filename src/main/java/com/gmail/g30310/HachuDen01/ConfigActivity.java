/*
 * Settings screen for the home-screen widget and its 3D planet view, storing every option in the
 * default SharedPreferences. Boolean options are bound through Checkbox listeners that flip a
 * stored value, swap a checkmark image and, for options that affect other rows, call
 * UpdateViewEnabled, which keeps the "sphere" and "sphere2" options mutually exclusive and enables
 * dependent rows. Local backup and restore go through GamedataManager. Online backup and restore
 * first open an account chooser, then continue in onActivityResult, where shared fields are filled
 * and a worker thread runs the transfer and posts its result back through mHandler. onCreate must
 * assign _preferences and _ini before any listener or result callback reads them.
 */
package com.gmail.g30310.HachuDen01;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ConfigActivity extends FragmentActivity
    implements ConfigDialogList.Listener
{
    /**
     * Stays null until onCreate assigns it; the Checkbox constructor reads it directly, and
     * UpdateViewEnabled returns early while it is null.
     */
    public SharedPreferences _preferences = null;
    /**
     * True only on API 14 or later; gates both the online backup/restore click listeners and the
     * enabled state of those rows.
     */
    private boolean _android40Later = false;
    /**
     * Set when the screen is launched by an ACTION_VIEW intent; onCreateOptionsMenu then adds no
     * Help item.
     */
    private boolean _openActionView = false;
    
    /**
     * Storage directory substituted for the "[path]" placeholder in the backup and restore
     * summaries.
     */
    private String _storageDir;
    
    /**
     * Kept as fields so onConfigDialogListClick can match a dialog's title id back to the handler
     * that opened it and refresh its summary.
     */
    public ConfigDialogList.ButtonHandler _list_edge;
    public ConfigDialogList.ButtonHandler _list_temperature;
    public ConfigDialogList.ButtonHandler _list_rotate;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The permission check and environment setup run before the watchdog is created, and the
        // watchdog must exist before Log_i, which does nothing while _watchdog is null.
        final Context ctx = getApplicationContext();
        final Resources res = ctx.getResources();
        PermissionActivity.CheckAndRequestPermissions(this);
        GamedataManager.InitEnvironment(ctx);
        _watchdog = new Watchdog(ctx, "RIX", "config");
        Log_i("ConfigActivity.onCreate");
        boolean help = false;
        // Help Activity からの起動
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
        {
            // For ACTION_VIEW launches the URI text is only searched for substrings; no other part
            // of it is parsed.
            String uripath = getIntent().getData().toString();
            _openActionView = true;
            // A URI containing "mail" starts the help report mail and closes the screen; the
            // return runs whether or not ReportMail threw, so the layout is never set on this
            // path.
            if (uripath.indexOf("mail") != -1)
            {
                try
                {
                    // メール起動
                    GamedataManager.ReportMail(this, R.string.gamedata_sendmail_help_subject, 0);
                    
                    finish();
                }
                catch (Exception e)
                {
                }
                return;
            }
            // A URI containing "openFocusDown" makes the scroll view jump to the bottom once
            // layout is done.
            if (uripath.indexOf("openFocusDown") != -1)
                help = true;
        }
        setContentView(R.layout.activity_config);
        
        // The ini text comes from native code given the installed APK path and an entry name; on
        // any failure an empty IniProfile is used, so every online backup setting later reads as
        // its "" default.
        try
        {
            // jniGetText で network.ini を取得する
            _ini = new IniProfile(jniGetText(getApplicationInfo().publicSourceDir, "network.ini"));
        }
        catch (Exception e)
        {
            Log_Write(ctx, "jniGetText: " + "(" + e.toString() + ")");
            _ini = new IniProfile();
        }
        
        // Must be assigned before the first BindCheckbox call, because each Checkbox constructor
        // reads the stored value to set its initial checkmark.
        _preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        _android40Later = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            _android40Later = true;
        _storageDir = GamedataManager.GetStorageDirectory(ctx);

        // Snapshot of the two planet options that UpdateViewEnabled compares against; the defaults
        // (true and false) match the ones it uses, so a key missing on first run does not count as
        // a change.
        _sphere = _preferences.getBoolean("sphere", true);
        _sphere2 = _preferences.getBoolean("sphere2", false);
        
        // 惑星描画 %
        BindCheckbox("percent", R.id.percent_key, R.id.percent_checkmark_key, true, true);
        // 惑星描画色
        findViewById(R.id.percent_color_key).setOnClickListener(
        	new ConfigDialogRgba.ButtonHandler(this, "percent_color", R.string.percent_color, res.getColor(R.color.percent_text)));
        
        // 充電中
        BindCheckbox("charging", R.id.charging_key, R.id.charging_checkmark_key, true);
        // 背景
        BindCheckbox("bg", R.id.bg_key, R.id.bg_checkmark_key, res.getBoolean(R.bool.widget_bg), true);
        // 背景色
        findViewById(R.id.bg_color_key).setOnClickListener(
        	new ConfigDialogRgba.ButtonHandler(this, "bg_color", R.string.bg_color, res.getColor(R.color.bg)));
        
        // 惑星の枠線
        _list_edge = new ConfigDialogList.ButtonHandler(this, "edge", "white", R.string.edge_title, R.id.edge_summary_key,
                R.array.list_edge_entries, R.array.list_edge_entryvalues);
        // The list handler shows the edge choices and stores the chosen entry value under "edge",
        // defaulting to "white".
        findViewById(R.id.edge_key).setOnClickListener(_list_edge);
        // 温度表示
        _list_temperature = new ConfigDialogList.ButtonHandler(this, "temperature", "1", R.string.temperature_title, R.id.temperature_summary_key,
                R.array.list_temperature_entries, R.array.list_temperature_entryvalues);
        // Same scheme for the temperature display, stored under "temperature" with default "1".
        findViewById(R.id.temperature_key).setOnClickListener(_list_temperature);
        // 3D惑星
        BindCheckbox("sphere2", R.id.sphere2_key, R.id.sphere2_checkmark_key, false, true);
        // Replaces the Checkbox listener that BindCheckbox just set on this row, so that Checkbox
        // only supplies the initial checkmark; clicks are handled here instead.
        findViewById(R.id.sphere2_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A version code of 0 means the companion package is not installed, so the store
                // dialog is offered instead of toggling the option.
                int vc = GetSphere2VersionCode(getBaseContext());
                if (vc == 0)
                {
                    // 未インストール
                    final StoreDialog dialog = new StoreDialog();
                    dialog.show(getSupportFragmentManager(), "StoreDialog");
                }
                else
                {
                    boolean p = !_preferences.getBoolean("sphere2", false);
                    ((ImageView)findViewById(R.id.sphere2_checkmark_key)).setImageResource((p)?R.drawable.checkmark_checked:R.drawable.checkmark_unchecked);
                    SharedPreferences.Editor ed = _preferences.edit();
                    ed.putBoolean("sphere2", p);
                    ed.commit();
                    // Because sphere2 now differs from _sphere2, UpdateViewEnabled turns "sphere"
                    // off and clears its checkmark.
                    UpdateViewEnabled();
                }
            }
        });
        // 3D惑星 オプション
        BindCheckbox("sphere", R.id.sphere_key, R.id.sphere_checkmark_key, true, true);
        // These options affect no other row, so the four-argument BindCheckbox binds them without
        // a view refresh.
        BindCheckbox("se", R.id.se_key, R.id.se_checkmark_key, true);
        BindCheckbox("auto_mute", R.id.auto_mute_key, R.id.auto_mute_checkmark_key, true);
        BindCheckbox("fps", R.id.fps_key, R.id.fps_checkmark_key, false);
        _list_rotate = new ConfigDialogList.ButtonHandler(this, "rotate", "0", R.string.rotate, R.id.rotate_summary_key,
                R.array.list_rotate_entries, R.array.list_rotate_entryvalues);
        findViewById(R.id.rotate_key).setOnClickListener(_list_rotate);
        
        findViewById(R.id.gamedata_backup_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On success the toast text has "[path]" replaced by the backup directory
                // GamedataManager reports; on failure a fixed error text is shown.
                if (GamedataManager.Backup(getApplicationContext(), GamedataManager.BackupMode.USER))
                    Toast.makeText(ConfigActivity.this, getResources().getString(R.string.gamedata_backup_success).replace("[path]", GamedataManager.GetStorageBackupDirectoryCache()), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ConfigActivity.this, getResources().getString(R.string.gamedata_backup_error), Toast.LENGTH_LONG).show();
            }
        });
        // Each summary's "[path]" placeholder is replaced once, here in onCreate.
        ReplaceTextView(R.id.gamedata_backup_summary_key, "[path]", _storageDir);
        findViewById(R.id.gamedata_restore_key).setOnClickListener(new ConfigDialogRestore.ButtonHandler(this));
        ReplaceTextView(R.id.gamedata_restore_summary_key, "[path]", _storageDir);
        
        // The row is hidden; its enabled state is still set in UpdateViewEnabled.
        findViewById(R.id.gamedata_dropbox_key).setVisibility(View.GONE);
        
        // Before Android 4.0 the category title gets a note appended, and the online rows below
        // receive no click listeners at all.
        if (_android40Later == false)
        {
            TextView key = (TextView)findViewById(R.id.app_online_backup_category_key);
            key.setText(key.getText() + " (" + ctx.getResources().getString(R.string.app_android40later) + ")");
        }
        if (_android40Later)
        {
            // Request code 1 marks a backup; onActivityResult uses it to pick the upload path. The
            // chooser only lists accounts of the given type.
            findViewById(R.id.online_backup_key).setOnClickListener(new View.OnClickListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
                        startActivityForResult(intent, 1);
                    }
                    catch (Exception e)
                    {
                        Log_Write(getApplicationContext(), "online_backup_key.OnClickListener: " + "(" + e.toString() + ")");
                    }
                }
            });
            // Request code 2 marks a restore, handled by the download path in onActivityResult.
            findViewById(R.id.online_restore_key).setOnClickListener(new View.OnClickListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
                        startActivityForResult(intent, 2);
                    }
                    catch (Exception e)
                    {
                        Log_Write(getApplicationContext(), "online_restore_key.OnClickListener: " + "(" + e.toString() + ")");
                    }
                }
            });
        }
        
        findViewById(R.id.gamedata_sendmail_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new SendmailDialog().show(getSupportFragmentManager(), "Sendmail");
            }
        });
        
        if (help)
        {
            // Posting the scroll delays it until after the layout pass, when the scroll view knows
            // its content height.
            final ScrollView scrollView=(ScrollView)findViewById(R.id.scroll_key);
            scrollView.post(new Runnable()
            {
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        }
        
        // Sets the initial enabled state; the snapshots were just read from the same preferences,
        // so neither exclusivity branch fires here.
        UpdateViewEnabled();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Broadcasts the widget update action each time the screen is paused, so the widget can
        // pick up changed settings.
        Intent intent = new Intent("com.gmail.g30310.HachuDen01.WidgetService.UPDATE");
        sendBroadcast(intent);
    }
    
    /**
     * Replaces every occurrence of src in the view's current text, so calling it twice on the same
     * view finds no placeholder the second time.
     */
    void ReplaceTextView(int key, String src, String add)
    {
        TextView text = (TextView)findViewById(key);
        String add2 = text.getText().toString().replace(src, add);
        text.setText(add2);
    }
    
    /**
     * Last seen values of the two planet options; UpdateViewEnabled uses them to tell which one
     * the user just changed.
     */
    boolean _sphere = false;
    boolean _sphere2 = false;
    
    /**
     * Enforces that "sphere" and "sphere2" are never both on: the option that changed since the
     * last call wins and the other is forced off. Example: with _sphere=true, _sphere2=false, the
     * user turns sphere2 on; sphere still equals _sphere, sphere2 differs, so "sphere" is written
     * false and its checkmark cleared, leaving snapshots false/true. If "sphere" changed, the
     * first branch runs and clears "sphere2" even when it was already false.
     */
    void UpdateViewEnabled()
    {
        if (_preferences == null)
            return;
        final Context ctx = getApplicationContext();
        final Resources res = ctx.getResources();
        
        boolean percent = _preferences.getBoolean("percent", true);
        boolean bg = _preferences.getBoolean("bg", res.getBoolean(R.bool.widget_bg));
        boolean sphere = _preferences.getBoolean("sphere", true);
        boolean sphere2 = _preferences.getBoolean("sphere2", false);
        
        
        // sphere と sphere2 は排他: 変更された側を残し、もう一方のチェックを強制的に OFF にする
        if (sphere != _sphere)
        {
            ((ImageView)findViewById(R.id.sphere2_checkmark_key)).setImageResource(R.drawable.checkmark_unchecked);
            _preferences.edit().putBoolean("sphere2", false).commit();
            sphere2 = false;
        }
        else if (sphere2 != _sphere2)
        {
            ((ImageView)findViewById(R.id.sphere_checkmark_key)).setImageResource(R.drawable.checkmark_unchecked);
            _preferences.edit().putBoolean("sphere", false).commit();
            sphere = false;
        }
        _sphere = sphere;
        _sphere2 = sphere2;
        
        // Colour rows are only usable while their feature is on.
        findViewById(R.id.percent_color_key).setEnabled(percent);
        findViewById(R.id.bg_color_key).setEnabled(bg);
        
        // All rows below depend on the "sphere" option alone; "sphere2" being on leaves them
        // disabled.
        findViewById(R.id.se_key).setEnabled(sphere);
        findViewById(R.id.auto_mute_key).setEnabled(sphere);
        findViewById(R.id.fps_key).setEnabled(sphere);
        findViewById(R.id.rotate_key).setEnabled(sphere);
        findViewById(R.id.gamedata_backup_key).setEnabled(sphere);
        findViewById(R.id.gamedata_restore_key).setEnabled(sphere);
        // The online rows additionally need API 14, matching the listeners attached only in that
        // case.
        findViewById(R.id.online_backup_key).setEnabled(sphere && _android40Later);
        findViewById(R.id.online_restore_key).setEnabled(sphere && _android40Later);
        findViewById(R.id.gamedata_dropbox_key).setEnabled(sphere);
    }
    
    /**
     * Click listener that toggles one boolean preference and its checkmark image. It is an inner
     * class because it reads _preferences and calls findViewById and UpdateViewEnabled on the
     * activity.
     */
    class Checkbox implements View.OnClickListener
    {
        public String _preferenceKey;
        public int _buttonId;
        public int _checkmarkId;
        public boolean _defaultValue;
        public boolean _updateView;

        Checkbox(String preferenceKey, int buttonId, int checkmarkId, boolean defaultValue, boolean updateView)
        {
            _preferenceKey = preferenceKey;
            _buttonId = buttonId;
            _checkmarkId = checkmarkId;
            _defaultValue = defaultValue;
            _updateView = updateView;
            // The constructor only ever sets the unchecked image; a stored (or default) true
            // leaves the image as the layout defines it.
            if (_preferences.getBoolean(_preferenceKey, defaultValue) != true)
                ((ImageView)findViewById(_checkmarkId)).setImageResource(R.drawable.checkmark_unchecked);
        }
        @Override
        public void onClick(View v)
        {
            // The new value is the inverse of the stored value, not of the image, with
            // _defaultValue used when the key has never been written.
            boolean p = !_preferences.getBoolean(_preferenceKey, _defaultValue);
            ((ImageView)findViewById(_checkmarkId)).setImageResource((p)?R.drawable.checkmark_checked:R.drawable.checkmark_unchecked);
            SharedPreferences.Editor ed = _preferences.edit();
            ed.putBoolean(_preferenceKey, p);
            // commit writes synchronously, so UpdateViewEnabled, which rereads the preferences,
            // sees the new value.
            ed.commit();
            if (_updateView)
                UpdateViewEnabled();
        }
    }
    
    /**
     * Overload for options that never change another row's enabled state: updateView is false.
     */
    void BindCheckbox(String key, int button, int checkmark, boolean defaultValue)
    {
        findViewById(button).setOnClickListener(new Checkbox(key, button, checkmark, defaultValue, false));
    }

    void BindCheckbox(String key, int button, int checkmark, boolean defaultValue, boolean updateView)
    {
        findViewById(button).setOnClickListener(new Checkbox(key, button, checkmark, defaultValue, updateView));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // No Help item when opened by ACTION_VIEW, or when the launching intent carries the extra
        // "menu" set to false.
        if (_openActionView)
            return true;
        if (getIntent() != null && getIntent().getBooleanExtra("menu", true) == false)
            return true;
        menu.add(0, 256, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Id 256 matches the only item added in onCreateOptionsMenu; every selection returns true
        // regardless of id.
        if (item.getItemId() == 256)
        {
            // The help screen is started with "menu" set to false, the same extra this screen
            // checks before offering a Help item.
            Intent intent = new Intent();
            intent.setClassName("com.gmail.g30310.HachuDen01", "com.gmail.g30310.HachuDen01.HelpActivity");
            intent.putExtra("menu", false);
            startActivity(intent);
        }
        return true;
    }
    
    @Override
    public void onConfigDialogListClick(int title)
    {
        // Matches handlers by title resource id, so the three title ids must differ; a title
        // matching none of them changes nothing.
        if (_list_edge._title == title)
            _list_edge.Update(this);
        else if (_list_temperature._title == title)
            _list_temperature.Update(this);
        else if (_list_rotate._title == title)
            _list_rotate.Update(this);
    }
    
    /**
     * Click handler for the plugin backup route: it makes a plugin-mode backup, then checks the
     * plugin package. If it is missing or older than ConfigActivity0.HachuDen01_ReqVersionCode, a
     * dialog offers the plugin page; otherwise the plugin's activity is started with the last
     * backup path and this screen closes.
     */
    class PrefClick_Dropbox implements View.OnClickListener
    {
        private PrefClick_Dropbox()
        {
        }
        @Override
        public void onClick(View preference)
        {
            GamedataManager.Backup(getApplicationContext(), GamedataManager.BackupMode.DROPBOX);
            // Starts with the "not found" texts, which stay in place when getPackageInfo throws
            // NameNotFoundException.
            int dialogTitle = R.string.gamedata_dropbox_notfound_title;
            int dialogMessage = R.string.gamedata_dropbox_notfound;
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.gmail.g30310.HachuDenDropbox01", PackageManager.GET_META_DATA);
                if (packageInfo.versionCode < ConfigActivity0.HachuDenDropbox01_ReqVersionCode)
                {
                    dialogTitle = R.string.gamedata_dropbox_requpdate_title;
                    dialogMessage = R.string.gamedata_dropbox_requpdate;
                }
                else
                {
                    // Zero in both ids means no dialog is needed and the plugin can be launched.
                    dialogTitle = 0;
                    dialogMessage = 0;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
            if (dialogMessage == 0)
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setClassName("com.gmail.g30310.HachuDenDropbox01", "com.gmail.g30310.HachuDenDropbox01.DropBoxAuthActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Hands the plugin GamedataManager.mLastBackupPath as the shared text.
                    intent.putExtra(Intent.EXTRA_TEXT, GamedataManager.mLastBackupPath);
                    startActivity(intent);
                    finish();
                }
                catch (Exception e)
                {
                    // 起動できなければ未インストールとして案内する
                    dialogTitle = R.string.gamedata_dropbox_notfound_title;
                    dialogMessage = R.string.gamedata_dropbox_notfound;
                }
            }
            if (dialogMessage != 0)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigActivity.this);
                dialog.setTitle(dialogTitle);
                dialog.setMessage(dialogMessage);
                dialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener()
                {
                    // Cancel ボタン押下時
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ;
                    }
                });
                // OK opens the plugin page from a string resource and closes this screen; Cancel
                // only lets the dialog close.
                dialog.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                {
                    // OK ボタン押下時
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final Context ctx = getApplicationContext();
                        final Resources res = ctx.getResources();
                        String uri = res.getString(R.string.dropbox_plugin_url);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        finish();
                    }
                });
                dialog.create();
                dialog.show();
            }
        }
    }
    
    /**
     * Static with a public no-argument constructor, as DialogFragment needs to recreate it after a
     * configuration change. Offers a page about the 3D planet package when it is not installed.
     */
    public static class StoreDialog extends DialogFragment
    {
        public StoreDialog()
        {
        }
        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.app_store_title);
            dialog.setMessage(R.string.app_store_text);
            // The detail button opens the URL held in a string resource; Cancel does nothing
            // beyond closing.
            dialog.setNeutralButton(R.string.app_store_detail, new DialogInterface.OnClickListener()
            {
                // Detail ボタン押下時
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Resources res = getResources();
                    Uri uri = Uri.parse(res.getString(R.string.tamapla_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            dialog.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener()
            {
                // Cancel ボタン押下時
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ;
                }
            });
            return dialog.create();
        }
    }
    
    /**
     * Confirms before sending a report mail; OK calls GamedataManager.ReportMail with the report
     * subject and body, Help opens a help page from a string resource.
     */
    public static class SendmailDialog extends DialogFragment
    {
        public SendmailDialog()
        {
        }
        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.gamedata_sendmail);
            dialog.setMessage(R.string.sendmail_text);
            dialog.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
            {
                // OK ボタン押下時
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    GamedataManager.ReportMail(getActivity(), R.string.gamedata_sendmail_subject, R.string.gamedata_sendmail_text);
                }
            });
            dialog.setNeutralButton(R.string.sendmail_help, new DialogInterface.OnClickListener()
            {
                // Help ボタン押下時
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Resources res = getResources();
                    Uri uri = Uri.parse(res.getString(R.string.sendmail_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            return dialog.create();
        }
    }

    /**
     * Returns the installed version code of the 3D planet package, or 0 when it is not installed,
     * logging the lookup failure.
     */
    static int GetSphere2VersionCode(Context ctx)
    {
        int report = 0;
        try
        {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.gmail.g30310.planet.app01", PackageManager.GET_META_DATA);
            report = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log_Write(ctx, "INFO (PackageInfo) " + e.toString());
        }
        return report;
    }
    
    static void Assert(boolean b, String message_off)
    {
    }
    
    /**
     * Progress record for an online transfer: a worker sets a stage code before each step, so when
     * an exception escapes, the code names the step that failed, and toString gives the log line.
     * It starts at -1, so a failure before the first stage reports -1.
     */
    public class Status
    {
        public int _code = 0;           // 0:Success , それ以外:失敗した処理段階
        public String _message = "";
        public String _exception = "";
        public Status(int code, String message)
        {
            _code = code;
            _message = message;
        }
        public void set(int code, String message)
        {
            _code = code;
            _message = message;
        }
        @Override
        public String toString()
        {
            return "(" + Integer.toString(_code) + ")(" + _message + ")(" + _exception + ")";
        }
    }
    
    /**
     * Fields filled by onActivityResult on the UI thread and then read by the worker threads it
     * starts; _result is written by a worker and shown by the runnable it posts.
     */
    ProgressDialog progressDialog = null;
    String _fname;
    String _an;
    String _ap;
    String _gamedataPath;
    String _zipPath;
    String _urlUpload;
    String _urlDownload;
    String _tempPath;
    String _result;
    String _userid;
    String _appid;
    /**
     * Created during construction on the UI thread, so runnables posted from workers run on the
     * main thread and may touch views.
     */
    final Handler mHandler = new Handler();

    /**
     * Any RESULT_OK first rebuilds the shared transfer settings: the user id from the package name
     * and chosen account, the server settings from the ini's "OnlineBackup" section, and fixed
     * temp file paths. Request code 1 then runs an upload with verification, code 2 a download and
     * install; a cancelled chooser does nothing.
     */
    @Override
    public void onActivityResult(int rc, int resultCode, Intent intent)
    {
        super.onActivityResult(rc, resultCode, intent);
        final Context ctx = getApplicationContext();
        if (resultCode == RESULT_OK)
        {
            GamedataManager.MakeDirectory(GamedataManager.GetStorageTempDirectory(ctx));
            String account = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // The user id is derived from the app's package name and the chosen account name.
            _userid = AppNet.createUserID(ctx.getPackageName(), account);

            // Each value falls back to "" when the ini entry is missing, including when the ini
            // could not be read.
            _appid = _ini.getString("OnlineBackup", "ID", "");
            _an = _ini.getString("OnlineBackup", "AN", "");
            _ap = _ini.getString("OnlineBackup", "AP", "");
            _urlUpload = _ini.getString("OnlineBackup", "UL", "");
            _urlDownload = _ini.getString("OnlineBackup", "DL", "");
            _gamedataPath = GamedataManager.GetLocalPath(ctx);
            // Backup and restore use the same temp zip and data file paths.
            _zipPath = GamedataManager.GetStorageTempDirectory(ctx) + "/online_backup.zip";
            _tempPath = GamedataManager.GetStorageTempDirectory(ctx) + "/online_backup.dat";
            _fname = "gamedata.dat";
        }
        if (rc == 1 && resultCode == RESULT_OK)
        {
            try
            {
                // A failure showing the dialog is only logged; the worker still starts.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(ctx.getString(R.string.app_online_backup_progress));
                progressDialog.show();
            }
            catch (Exception e)
            {
                Log_Write(ctx, "ERROR " + e.toString());
            }
            // Each worker closes the dialog that it opened, even when a later request replaced the field.
            final ProgressDialog dialog = progressDialog;
            new Thread(new Runnable()
            {
                public void run()
                {
                    Context ctx = getApplicationContext();
                    _result = "Unknown";
                    Status stat = new Status(-1, "");
                    try
                    {
                        // substring(0,15) throws when the user id is shorter than 15 characters;
                        // that is caught below and reported with stage -1.
                        Log_Write(ctx, "UPLORD (" + _userid.substring(0,15) + ")(" + _zipPath + ")");

                        // Backup stages: 100 compress, 200 upload, 300 check the reply, 400 to 700
                        // verification. Example: a server reply without "(OK)" leaves code 300, so
                        // the toast shows the error text followed by " (300)".
                        stat.set(100, "Compress");
                        AppNet.Compress(_fname, _gamedataPath, _zipPath);
                        stat.set(200, "Upload");
                        _result = AppNet.Upload(ctx, _an, _ap, _urlUpload, _appid, _userid, _zipPath);
                        stat.set(300, "UploadResult");
                        if (_result.indexOf("(OK)") == -1)
                            throw new IllegalStateException("HttpResult (" + _result + ")");

                        stat.set(400, "VerifyDownload");
                        // Verification downloads the upload again to a .tmp file (limit 512000)
                        // and compares CRCs with the local zip, then unpacks it and compares with
                        // the live game data, so success means the stored copy round-trips
                        // exactly.
                        AppNet.Download(ctx, _an, _ap, _urlDownload, _appid, _userid, _zipPath + ".tmp", 512000);
                        stat.set(500, "VerifyDownloadCRC");
                        long crcZip = GamedataManager.FileCRC(_zipPath);
                        long crcZipDown = GamedataManager.FileCRC(_zipPath+".tmp");

                        if (crcZip != crcZipDown)
                            throw new IllegalStateException("CRC mismatch (" + Long.toString(crcZip) + ")(" + Long.toString(crcZipDown) + ")");

                        stat.set(600, "VerifyDecompress");
                        AppNet.Decompress(_fname, _zipPath+".tmp", _tempPath);
                        stat.set(700, "VerifyCRC");
                        long crcTemp = GamedataManager.FileCRC(_tempPath);
                        long crcGame = GamedataManager.FileCRC(_gamedataPath);
                        
                        if (crcTemp != crcGame)
                            throw new IllegalStateException("CRC mismatch (" + Long.toString(crcTemp) + ")(" + Long.toString(crcGame) + ")");
                        
                        stat.set(0, "Success");
                    }
                    catch (Exception e)
                    {
                        stat._exception = e.toString();
                    }
                    // On success the raw server reply is logged before _result is replaced by the
                    // localized message.
                    if (stat._code == 0)
                    {
                        Log_Write(ctx, _result);
                        _result = ctx.getString(R.string.app_online_backup_ok);
                    }
                    else
                    {
                        Log_Write(ctx, "ERROR " + stat.toString());
                        _result = ctx.getString(R.string.app_online_backup_error) + " (" + Integer.toString(stat._code) + ")";
                    }
                    
                    
                    // The dismiss, field reset and toast must run on the UI thread, so they are
                    // posted through mHandler.
                    mHandler.post(new Runnable()
                    {
                        public void run()
                         {
                            dialog.dismiss();
                            progressDialog = null;
                            Toast.makeText(ConfigActivity.this.getApplicationContext(), _result, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
        if (rc == 2 && resultCode == RESULT_OK)
        {
            // Unlike the backup path, showing the progress dialog is not wrapped in a try here.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(ctx.getString(R.string.app_online_restore_progress));
            progressDialog.show();
            final ProgressDialog dialog = progressDialog;
            new Thread(new Runnable()
            {
                public void run()
                {
                    Context ctx = getApplicationContext();
                    _result = "Unknown";
                    Status stat = new Status(-1, "");
                    try
                    {
                        Log_Write(ctx, "DOWNLOAD (" + _userid.substring(0,15) + ")(" + _zipPath + ")");

                        stat.set(1000, "Download");
                        // Download reports failure by returning false, checked at stage 2000 after
                        // the call.
                        boolean e = AppNet.Download(ctx, _an, _ap, _urlDownload, _appid, _userid, _zipPath, 512000);
                        stat.set(2000, "Download");
                        if (e != true)
                            throw new IllegalStateException("App.Download() false");
                        stat.set(3000, "FileSize");
                        long file_size = new File(_zipPath).length();
                        // Accepts sizes from 100 to 512000 bytes inclusive; a 50-byte file fails
                        // with code 3000 before anything is unpacked.
                        if (file_size < 100 || 512000 < file_size)
                            throw new IllegalStateException("OutOfLength (" + Long.toString(file_size) + ")");

                        stat.set(4000, "Decompress");
                        AppNet.Decompress(_fname, _zipPath, _tempPath);
                        stat.set(5000, "CopyFile");
                        // The live game data is only overwritten after the download passed the
                        // size check and decompressed without an exception.
                        GamedataManager.CopyFile(_tempPath, _gamedataPath, false);
                        stat.set(0, "Success");
                    }
                    catch (Exception e)
                    {
                        stat._exception = e.toString();
                    }
                    if (stat._code == 0)
                    {
                        Log_Write(ctx, "OK");
                        _result = ctx.getString(R.string.app_online_restore_ok);
                    }
                    else
                    {
                        Log_Write(ctx, "ERROR " + stat.toString());
                        _result = ctx.getString(R.string.app_online_restore_error) + " (" + Integer.toString(stat._code) + ")";
                    }
                    mHandler.post(new Runnable()
                    {
                        public void run()
                         {
                            dialog.dismiss();
                            progressDialog = null;
                            Toast.makeText(ConfigActivity.this.getApplicationContext(), _result, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Implemented in the native library loaded by the static initializer; onCreate uses it to read
     * the ini text.
     */
    private native String jniGetText(String apk, String fname);
    /**
     * Static, so it is shared by all instances of this activity and replaced on every onCreate.
     */
    static IniProfile _ini = null;
    
    /**
     * Logging helpers do nothing until onCreate has created the watchdog.
     */
    static void Log_i(String s)
    {
        if (_watchdog != null)
            _watchdog.Log_i(s);
    }
    
    static void Log_e(String s)
    {
        if (_watchdog != null)
            _watchdog.Log_e(s);
    }
    
    static public Watchdog _watchdog = null;
    
    /**
     * Synchronized because both the UI thread and the transfer workers call it; each message is
     * logged and also written through the watchdog.
     */
    static synchronized void Log_Write(Context ctx, String s)
    {
        if (_watchdog != null)
        {
            _watchdog.Log_i(s);
            _watchdog.Write(ctx, s);
        }
    }
    
    /**
     * Loads the native library when the class is first loaded, before any instance can call
     * jniGetText.
     */
    static
    {
        System.loadLibrary("HachuDen01");
    }
}
