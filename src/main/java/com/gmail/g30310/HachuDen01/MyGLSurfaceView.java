/*
 * Renders a native game scene through OpenGL ES and carries all traffic between that native
 * library and Android. Touches and queued strings go down as text commands. After each drawn
 * frame, a sound-effect name and a response string come back up. When the surface is created, the
 * view starts the native side, sends the stored settings and loads the save under a write serial
 * that onPause increments before saving. Responses either call activity commands, write watchdog
 * logs, request a screenshot, or pass through to the activity. Screenshots are flipped, captioned,
 * saved under Pictures/Screenshots, registered with MediaStore and opened in a viewer.
 */
package com.gmail.g30310.HachuDen01;

import com.gmail.g30310.HachuDen01.HachuDenProvider.WidgetService;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, so the GL callbacks and jniDraw run on the GL thread, while
 * dispatchTouchEvent and the lifecycle overrides run on the UI thread.
 */
public class MyGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /**
     * Assigned from outside after construction. Log_i, Watchdog_Write, LoadPreferences, onResume
     * and the preference save in ToggleDebugMode skip their work while it is null.
     */
    public HachuDen01 _Activity = null;
    /**
     * Effects are silenced when this is false, or when _MannerMode and _EnableAutoMute are both
     * true; the same rule drives SendSoundStatus and PlayMusic.
     */
    public Boolean _EnableSE = true;
    public Boolean _EnableAutoMute = true;
    public Boolean _MannerMode = false;
    /**
     * Last seen value of WidgetService.mMannerModeSerial; when it no longer matches,
     * SendSoundStatus(false) re-reads the sound preferences and resends the sound mode.
     */
    public int _WidgetService_mMannerModeSerial = -1;
    public String _SaveFname;
    /**
     * Full path used by jniSave, jniLoad and Reset. It comes from GetSavePath, so its last segment
     * equals _SaveFname.
     */
    public String _SavePath;
    /**
     * Not assigned in this class; passed to jniInit as its cfg_path, and _CacheDir as its
     * cache_dir.
     */
    public String _Path;
    public String _CacheDir;
    /**
     * When true, Init asks for an 8-bit RGBA config with a 16-bit depth buffer, and
     * onSurfaceCreated turns off dithering and turns on depth testing.
     */
    private boolean mTranslucentBackground   = false;
    /**
     * Selects the two-finger branch of dispatchTouchEvent; when false, touches go out only as
     * touch, touch_up and drag commands.
     */
    private boolean mEnablePinch = true;
    private boolean mLighting = true;
    /**
     * Placeholder size until onSurfaceChanged; used for the per-frame viewport and for the pixel
     * read in capture.
     */
    private int iSurfaceWidth = 100;
    private int iSurfaceHeight = 100;
    /**
     * Derived from the "rotate" preference ("0" gives 1.0, "1" gives 0.3, "2" gives 0.0) and sent
     * once per surface as "brake_scale,<value>".
     */
    private float _BrakeScale = 1.0f;
    private boolean _FpsOn = false;
    /**
     * LoadPreferences forces this to false, and onSurfaceCreated then sends status_on.
     */
    private boolean _StatusAutoHide = true;
    private boolean _DebugModeOn = false;
    private boolean _DebugModeOn2 = false;
    /**
     * Sent for debug mode 2 only when the activity reports a debuggable build.
     */
    private String _DebugModeOn2_Cmd_On  = "logic_time_scale,20000";
    private String _DebugModeOn2_Cmd_Off = "logic_time_scale,1";
    /**
     * Preference key for a save counter cycling 0..999. onPause increments it and saves under the
     * new value; onSurfaceCreated loads with the stored value, so the load uses the index of the
     * most recent save.
     */
    private static final String WriteSerialKey = "write_serial";
    Toast _Toast = null;
    /**
     * Constructed on the thread that builds the view, so it posts to that thread's looper.
     */
    public Handler mHandler = new Handler();
    
    /**
     * Writes to logcat only once _Activity exists and reports a debuggable build; otherwise the
     * message is dropped.
     */
    void Log_i(String msg)
    {
        if ((_Activity != null) && _Activity.IsApplicationDebuggable())
        {
            Log.i("HachuDen", msg);
        }
    }
    
    // Filled on the UI thread and drained on the render thread, so each call is synchronized.
    private Vector<String> mOutThreadCommand = new Vector<String>();
    /**
     * Plays effect names that are not preloaded into the SoundPool.
     */
    private MediaPlayerController mMediaPlayerController = new MediaPlayerController();
    /**
     * Holds up to three MediaPlayers for asset music. Play first restarts a finished player
     * already holding the same file. Failing that, it loads the file into the first empty or idle
     * slot. If all three are busy, it only writes a watchdog line. Every exception inside Play is
     * swallowed, so a missing asset plays nothing.
     */
    class MediaPlayerController
    {
        private final static int _PlayerCount = 3;
        private MediaPlayer[] _Players = new MediaPlayer[_PlayerCount];
        /**
         * _Fnames[i] names the file loaded into _Players[i], which lets a finished player be
         * replayed without reopening the asset.
         */
        private String[] _Fnames = new String[_PlayerCount];

        public MediaPlayerController ()
        {
        }

        public void Play(String Fname)
        {
            try
            {
                // ONE SHOT
                for(int i = 0; i < _PlayerCount; i++)
                {
                    // A matching player that is still playing is not touched; control falls to the
                    // second loop, so the same file can overlap itself in another slot.
                    if (_Fnames[i] != null)
                    {
                        if (_Fnames[i].compareTo(Fname) == 0)
                        {
                            if (_Players[i] != null)
                            {
                                if (_Players[i].isPlaying() == false)
                                {
                                    Log_i("MPC(Restart): " + Fname);
                                    // After a non-looping player completes, start() plays it again
                                    // from the beginning.
                                    _Players[i].start();

                                    return;
                                }
                            }
                        }
                    }
                }

                // PLAY
                for(int i = 0; i < _PlayerCount; i++)
                {
                    // The slot's previous player is released before it is replaced, so at most
                    // three native players exist at once.
                    if ((_Players[i] == null) || (_Players[i].isPlaying() == false))
                    {
                        Log_i("MPC(New): " + Fname);
                        if (_Players[i] != null)
                        {
                            _Players[i].release();
                            _Players[i] = null;
                        }

                        AssetFileDescriptor afd;
                        AssetManager am = getContext().getAssets();
                        // openFd only works for assets stored uncompressed; for any other asset it
                        // throws, and the outer catch drops the sound.
                        afd = am.openFd("music/" + Fname);
                        _Players[i] = new MediaPlayer();
                        _Players[i].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // The descriptor can be closed as soon as setDataSource returns, because
                        // the player no longer needs it after that call.
                        afd.close();
                        // Synchronous prepare: when reached from onDrawFrame, it holds up the GL
                        // thread until the file is ready.
                        _Players[i].prepare();
                        _Players[i].setLooping(false);
                        _Players[i].start();
                        _Fnames[i] = Fname;
                        return;
                    }
                }

                // OVERFLOW
                Watchdog_Write("MediaPlayerController ERROR (Overflow)");
            }
            catch (Exception e)
            {
            }
        }
    }

    private boolean mCapture = false;
    private boolean mCaptureComplete = false;
    private IniProfile mCaptureRecipe = new IniProfile();

    /**
     * SoundPool sample id, plus the volume applied to both the left and right channels.
     */
    class SoundInfo
    {
        public int _id;
        public float _volume;
        public SoundInfo(int id, float volume)
        {
            _id = id;
            _volume = volume;
        }
    };
    /**
     * Keyed by the effect name that jniGetSE returns; filled by InitSound.
     */
    private Hashtable<String, SoundInfo> mSound = new Hashtable<String, SoundInfo>();

    /**
     * Runs when the class loads, so the native methods are bound before any constructor or
     * callback can call them.
     */
    static
    {
        System.loadLibrary("HachuDen01");
    }
    
    /**
     * Forwards to the activity's watchdog log; the message is lost while _Activity is null.
     */
    void Watchdog_Write(String StrMsg)
    {
        if (_Activity != null)
        {
            _Activity.Watchdog_Write(StrMsg);
        }
    }
    
    /**
     * Flips the flag and stores it under "debug_mode". It then queues the same "debug" command for
     * both directions, which the render thread delivers on a later frame.
     */
    void ToggleDebugMode()
    {
        // Toggle
        _DebugModeOn = !_DebugModeOn;
        
        if (_Activity != null)
        {
            // Save
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("debug_mode", _DebugModeOn);
            editor.commit();
        }
        
        SendCommandEx("debug");
    }
    
    /**
     * Flips and stores the flag under "debug_mode2", then queues the matching on or off command
     * string.
     */
    void ToggleDebugMode2()
    {
        // Toggle
        _DebugModeOn2 = !_DebugModeOn2;
        
        if (_Activity != null)
        {
            // Save
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("debug_mode2", _DebugModeOn2);
            editor.commit();
        }
        
        // デバッグ版のみ反映する
        if (_Activity.GetApplicationDebuggable() == true)
        {
            SendCommandEx(_DebugModeOn2 ? _DebugModeOn2_Cmd_On : _DebugModeOn2_Cmd_Off);
        }
    }
    
    /**
     * Prefixes the parameter with "debug_cmd," and queues it for the render thread.
     */
    void SendDebugCommand(String Param)
    {
        SendCommandEx("debug_cmd," + Param);
    }

    /**
     * Queued commands reach the native side one per frame in onDrawFrame, so three quick calls are
     * delivered over three consecutive frames.
     */
    public void SendCommandEx(String cmd)
    {
        mOutThreadCommand.add(cmd);
    }
    
    public native int jniKeyDown(int keycode);
    private native void jniSendCommand(String cmd);
    private native void jniDrag(int x, int y);
    public native String jniPeekResponse();
    public native String jniGetSE();
    private native void jniInit(String cfg_path, String cache_dir, String game_dir);
    private native void jniSurfaceChanged(int w, int h);
    /**
     * A positive result makes onDrawFrame fetch the pending sound effect and response; any other
     * value only triggers the manner-mode check.
     */
    private native int  jniDraw();
    private native int  jniLoad(String SaveFname, int Index);
    private native int  jniSave(String SaveFname, int Index);
    
    /**
     * Copies the stored settings into fields. onSurfaceCreated reads them when it sends its
     * commands, so they take effect on the next surface creation.
     */
    public void LoadPreferences() 
    {       
        if (_Activity != null)
        {
            SharedPreferences sharedPref;
            
            sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            _EnableSE = sharedPref.getBoolean("se", true);
            _EnableAutoMute = sharedPref.getBoolean("auto_mute", true);
            // "rotate" is stored as a string; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            int rotate = Integer.valueOf(sharedPref.getString("rotate", "0"));
            _FpsOn = sharedPref.getBoolean("fps", false);
            _StatusAutoHide = false;
            _DebugModeOn = sharedPref.getBoolean("debug_mode", false);
            _DebugModeOn2 = sharedPref.getBoolean("debug_mode2", false);

            // Values other than 0, 1 and 2 leave _BrakeScale unchanged.
            switch(rotate)
            {
            case 0:
                _BrakeScale = 1.0f;
                break;
            case 1:
                _BrakeScale = 0.3f;
                break;
            case 2:
                _BrakeScale = 0.0f;
                break;
            }
        }
    } 
    
    /**
     * Reloads the preferences on every resume, and closes the activity when the "sphere"
     * preference has been turned off.
     */
    @Override 
    public void onResume() 
    {
        super.onResume(); 
        LoadPreferences();

        if (_Activity != null)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            Boolean bSphere = sharedPref.getBoolean("sphere", true);
            if (bSphere == false)
            {
                _Activity.finish();
            }
        }
    } 

    /**
     * Shared by both constructors. It records the widget's manner-mode serial, resolves the save
     * path and registers this view as its own renderer.
     */
    private void Init(Context context)
    {
        Log_i("Init {");
        
        // Any exception from the widget service is ignored, so the view still finishes
        // construction.
        try
        {
            // Init
            _WidgetService_mMannerModeSerial = WidgetService.mMannerModeSerial;

            // Manner Mode
            WidgetService.UpdateMannerMode(context);
        }
        catch(Exception ex)
        {
        }

        _SaveFname = this.getResources().getString(R.string.gamedata_fname);
        _SavePath = GetSavePath(context);

        // The EGL config has to be chosen before setRenderer, which is why this block comes first.
        if (mTranslucentBackground)
        {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }
        // Starts the GL thread; from here on, onSurfaceCreated, onSurfaceChanged and onDrawFrame
        // run on it.
        setRenderer(this);

        Log_i("Init }");
    }
    
    public MyGLSurfaceView(Context context)
    {
        super(context);
        Init(context);
    }
    
    public MyGLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        Init(context);
    }

    /**
     * Saves the game before super.onPause pauses the GL thread, then runs an automatic backup.
     */
    @Override 
    public void onPause() 
    {
        {
            // Increment WriteSerial
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            // The counter wraps: a stored 999 becomes 1000, which resets to 0.
            int WriteSerial = sharedPref.getInt(WriteSerialKey, 0) + 1;
            if (WriteSerial >= 1000)
            {
                WriteSerial = 0;
            }
            
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(WriteSerialKey, WriteSerial);
            // commit writes the new serial synchronously, before jniSave receives it as the index.
            editor.commit();

            // Save
            jniSave(_SavePath, WriteSerial);
        }

        // Backup
        GamedataManager.Backup(getContext(), GamedataManager.BackupMode.AUTO);

        super.onPause(); 
        Uninit();
    } 

    /**
     * Static, so it can be used without a view: the local data directory from GamedataManager, a
     * slash, then the save file name from resources.
     */
    static String GetSavePath(Context context)
    {
        String SaveFname = context.getResources().getString(R.string.gamedata_fname);
        return GamedataManager.GetLocalDirectory(context) + "/" + SaveFname;
    }
    
    /**
     * May run more than once in a view's life, whenever the GL context is recreated; each run
     * reinitialises the native side, resends every setting and reloads the save.
     */
    @Override 
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log_i("onSurfaceCreated");

        try
        {
            if (_Activity != null)
            {
                String glVersion = gl.glGetString(GL10.GL_VERSION);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);

                String strGlVersionPrev = sharedPref.getString("GL_VERSION", "");
                // The GL version, vendor, renderer and extension strings are rewritten only when
                // the version differs from the stored one, so an unchanged driver costs one read
                // and no write.
                if (strGlVersionPrev.compareTo(glVersion) != 0)
                {
                    // Save
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("GL_VERSION", gl.glGetString(GL10.GL_VERSION));
                    editor.putString("GL_VENDOR", gl.glGetString(GL10.GL_VENDOR));
                    editor.putString("GL_RENDERER", gl.glGetString(GL10.GL_RENDERER));
                    editor.putString("GL_EXTENSIONS", gl.glGetString(GL10.GL_EXTENSIONS));
                    editor.commit();
                }
            }
        }
        catch(Exception ex)
        {
        }

        // Must come before the first jniSendCommand; all the commands below go straight to the
        // native side on this thread instead of through the queue.
        jniInit(_Path, _CacheDir, "Sphere");
        if (mTranslucentBackground)
        {
            gl.glDisable(GL10.GL_DITHER);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
        gl.glEnable(GL10.GL_NORMALIZE);

        jniSendCommand("#create");
        
        if (_Activity.GetApplicationDebuggable() == true)
        {
            if (_DebugModeOn)
            {
                jniSendCommand("debug");
            }
            // Logic Time Scale: fast only while debug_mode2 is on.
            if (_DebugModeOn2)
            {
                jniSendCommand((_DebugModeOn2 ? _DebugModeOn2_Cmd_On : _DebugModeOn2_Cmd_Off));
            }
        }
        
        // Float concatenation sends, for example, "brake_scale,0.3".
        jniSendCommand("brake_scale," + _BrakeScale);
        
        if (_FpsOn)
        {
            jniSendCommand("fps_on");
        }
        if (_StatusAutoHide == false)
        {
            jniSendCommand("status_on");
        }
        
        // force=true resends the sound mode whether or not the widget serial has changed.
        SendSoundStatus(true);
        
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
            // Reads the counter that onPause last committed, pairing this load with the most
            // recent save.
            int WriteSerial = sharedPref.getInt(WriteSerialKey, 0);

            // Load
            jniLoad(_SavePath, WriteSerial);
            mLighting = true;
        }
        
        // Releases any previous SoundPool first, because this method can run again on a new
        // context.
        InitSound();
    }
    
    /**
     * Re-reads "se", "auto_mute" and "manner_mode", then sends one of three modes. For example,
     * se=true, manner_mode=true, auto_mute=true gives "sound,manner", while se=false gives
     * "sound,false" regardless of the other two. The sync with the widget serial happens before
     * sending, so a failed send is not retried.
     */
    public void SendSoundStatus(boolean force)
    {
        if (force || (_WidgetService_mMannerModeSerial != WidgetService.mMannerModeSerial))
        {
            try
            {            
                // Load Sound Settings
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_Activity);
                _EnableSE = sharedPref.getBoolean("se", true);
                _EnableAutoMute = sharedPref.getBoolean("auto_mute", true);
                _MannerMode = sharedPref.getBoolean("manner_mode", false);
                _WidgetService_mMannerModeSerial = WidgetService.mMannerModeSerial;

                // Init
                if (_EnableSE == false)
                {
                    jniSendCommand("sound,false");
                }
                else
                {
                    if (_MannerMode && _EnableAutoMute)
                    {
                        jniSendCommand("sound,manner");
                    }
                    else
                    {
                        jniSendCommand("sound,true");
                    }
                }
            }
            catch(Exception ex)
            {
            }
        }
    }

    /**
     * Stores the new size for the per-frame viewport and for capture, and passes it to the native
     * side.
     */
    @Override 
    public void onSurfaceChanged(GL10 gl, int w, int h) 
    { 
        Log_i("onSurfaceChanged " + w + "," + h);

        iSurfaceWidth = w;
        iSurfaceHeight = h;
        jniSurfaceChanged(iSurfaceWidth, iSurfaceHeight);
    }
    
    /**
     * Waits on this view's monitor; it returns early on notify, and an interrupt simply ends the
     * wait.
     */
    public synchronized void sleep(long length)
    {
        try
        {
            wait(length);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Each frame delivers at most one queued command, resets the fixed-function GL state, draws,
     * then polls native output.
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Only this method removes from the queue, so the head cannot disappear between get(0) and
        // remove(0).
        if (mOutThreadCommand.isEmpty() == false)
        {
            String Cmd = mOutThreadCommand.get(0);
            mOutThreadCommand.remove(0);
            jniSendCommand(Cmd);
        }

        gl.glViewport(0, 0, iSurfaceWidth, iSurfaceHeight);

        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // 全体的に暗い
        float[] aAmbient  = {0.4f, 0.4f, 0.4f, 1.0f};
        float[] aDiffuse  = {0.4f, 0.4f, 0.4f, 1.0f};
        float[] aSpecular = {0.0f, 0.0f, 0.0f, 1.0f};
        float[] aEmission = {0.1f, 0.1f, 0.1f, 1.0f};

        gl.glShadeModel(GL10.GL_SMOOTH);

        // The material is white and LIGHT0 is grey at 0.4 ambient and 0.4 diffuse, so a fully lit
        // white surface comes out around 0.8 grey.
        if (mLighting)
        {
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);

            // マテリアル
            float[] aaSpecular = {  1, 1, 1, 1.0f};
            float[] aaEmission = {0, 0, 0, 1.0f};
            float aaShininess[] = new float[1];
            aaShininess[0] = 0;
            
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, aaSpecular, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, aaSpecular, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, aaSpecular, 0);

            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, aaEmission, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, aaShininess, 0);

            // LIGHT0
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, aAmbient, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, aDiffuse, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, aSpecular, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_EMISSION, aEmission, 0);

            // LIGHT1-3 は使わない
            gl.glDisable(GL10.GL_LIGHT1);
            gl.glDisable(GL10.GL_LIGHT2);
            gl.glDisable(GL10.GL_LIGHT3);

            // Dynamic Lightingでは使わないマテリアル・カラー
            gl.glColor4f(0, 0, 0, 1);
        }

        // MODULATE multiplies texel colours by the lit vertex colour, so textures are darkened by
        // the lighting above.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        int iRet = jniDraw();
        if (iRet > 0)
        {
            PlayMusicProc();
            PeekResponse();
        }
        else
        {
            SendSoundStatus(false);
        }

        // Runs after jniDraw and before the buffer swap, so glReadPixels inside capture sees the
        // frame just drawn.
        if (mCapture)
        {
            mCapture = false;

            capture(gl);
        }
    }

    /**
     * Gesture state for the pinch branch of dispatchTouchEvent: NONE ignores moves, DRAG forwards
     * the primary pointer, and ZOOM sends pinch deltas.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * Two fingers closer than 30 pixels never start or update a zoom.
     */
    private static final float MIN_LENGTH = 30f;
    /**
     * initLength is the finger spacing when the second finger went down; pinchValue is the last
     * difference sent.
     */
    private float initLength = 1;
    private float pinchValue = 0f;
    
    /**
     * Returns 0 for a single pointer. For pointers at (0,0) and (30,40) it returns 50.
     */
    private float getLength(MotionEvent event){
        if (event.getPointerCount() < 2) return 0f;
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float)Math.sqrt(x * x + y * y);
    }
        
    private void PeekResponse()
    {
        try
        {
            String Response = jniPeekResponse();
            Log_i(Response);
            if (Response.length() > 1)
            {
                if (_Activity != null)
                {
                    // At First
                    if (Response.startsWith("@"))
                    {
                        if (Response.equals("@config"))
                        {
                            _Activity.CmdConfig();
                        }
                        else if (Response.equals("@help"))
                        {
                            _Activity.CmdHelp();
                        }
                        else if (Response.equals("@sound"))
                        {
                            _Activity.CmdSound();
                        }
                        else if (Response.startsWith("@log,"))
                        {
                            // ボーナス以外のログは常に書き出す
                            boolean c = true;

                            // Bonus lines are compared with the last copy kept in static fields on
                            // HachuDen01, so an identical repeated report is written once and the
                            // memory lasts as long as the class is loaded.
                            if (Response.startsWith("@log,Bonus_Res,"))
                            {
                                c = (HachuDen01.mResBonusStr.compareTo(Response) != 0);
                                HachuDen01.mResBonusStr = Response;
                            }
                            if (Response.startsWith("@log,Bonus_Exp,"))
                            {
                                c = (HachuDen01.mExpBonusStr.compareTo(Response) != 0);
                                HachuDen01.mExpBonusStr = Response;
                            }

                            if (c)
                            {
                                Watchdog_Write(Response);
                            }
                        }
                    }
                    // Second
                    else if (Response.startsWith(";@photo"))
                    {
                        mCapture = true;
                        
                        // The recipe is cleared before parsing, so keys from an earlier photo
                        // response do not carry over.
                        mCaptureRecipe.clear();
                        mCaptureRecipe.fromString(Response);
                    }
                    // Default
                    else
                    {
                        _Activity.dispatchResponse(Response);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * The pool allows 10 simultaneous streams. Loading is asynchronous, so a play that arrives
     * before a sample has finished loading produces no sound.
     */
    private void InitSound()
    {
        if (mSoundPool != null)
        {
            mSoundPool.release();
        }
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        mSound.put("pi.ogg", new SoundInfo(mSoundPool.load(getContext(), R.raw.pi_200ms, 0), 0.3f));
        mSound.put("syupon.ogg", new SoundInfo(mSoundPool.load(getContext(), R.raw.pon3_200ms, 0), 1.0f));
    }
    
    SoundPool mSoundPool;
    
    /**
     * Silent when the name has fewer than two characters, effects are off, or manner mode and
     * auto-mute are both on. For example, "pi.ogg" plays from the pool at volume 0.3, while
     * "photo.ogg" is not in the map and is loaded from assets/music through MediaPlayerController.
     */
    private void PlayMusic(String Fname)
    {
        try
        {
            if (Fname.length() > 1)
            {
                if (_EnableSE)
                {
                    if ((_MannerMode && _EnableAutoMute) == false)
                    {
                        if (mSound.containsKey(Fname))
                        {
                            Log_i("PlayMusic(Pool): " + Fname);
                            SoundInfo si = mSound.get(Fname);
                            mSoundPool.play(si._id, si._volume, si._volume, 0, 0, 1);
                        }
                        else
                        {
                            mMediaPlayerController.Play(Fname);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log_i("[ERROR] PlayMusic: " + e.getMessage());
        }
    }
    
    /**
     * Called only on frames where jniDraw returned a positive value; errors are swallowed.
     */
    private void PlayMusicProc()
    {
        try
        {
            String se = jniGetSE();

            PlayMusic(se);
        }
        catch (Exception e)
        {
        }
    } 
    
    /**
     * Deletes the save file, then asks the native side to load with a fixed index of 0xffff
     * instead of the stored serial.
     */
    public void Reset()
    {
        // Delete
        File file = new File(_SavePath);
        file.delete();

        // Reset
        jniLoad(_SavePath, 0xffff);
    }
    
    /**
     * Every key event is passed to the default handling; none of them reaches jniKeyDown from
     * here.
     */
    @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                int keycode = event.getKeyCode();

                if (keycode != KeyEvent.KEYCODE_SEARCH)
                {
                }
            }

            return super.dispatchKeyEvent(event);
        } 
    
    /**
     * Consumes every event, including while a capture is pending, when the view ignores input so
     * the frame being read is not disturbed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event == null)
        {
            return true;
        }
        
        if (mCapture)
        {
            return true;
        }

        if (mEnablePinch)
        {
            // getAction is not masked, so only the combined second-pointer constants match; a
            // third finger's down or up is ignored here.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    mode = DRAG;

                    jniSendCommand("touch," + (int)event.getX() + "," + (int)event.getY());
                    
                    break;
                }
                // A second finger starts a zoom only when the two fingers are more than 30 pixels
                // apart; otherwise the mode stays as it was, and moves keep dragging with the
                // first pointer.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                {
                    initLength = getLength(event);
                    pinchValue = 0f;
                    if (initLength > MIN_LENGTH)
                    {
                        mode = ZOOM;

                        jniSendCommand("touch," + (int)event.getX() + "," + (int)event.getY());
                    }

                    break;
                }
                // Lifting either finger sets NONE, so moves of the remaining finger are ignored
                // until the next first-finger down.
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_UP:
                {
                    jniSendCommand("touch_up," + (int)event.getX() + "," + (int)event.getY());

                    mode = NONE;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    switch (mode)
                    {
                        case DRAG:
                        {
                            jniDrag((int)event.getX(), (int)event.getY());
                        }
                        break;
                        case ZOOM:
                        {
                            if (mode == ZOOM)
                            {
                                float currentLength = getLength(event);
                                if (currentLength > MIN_LENGTH)
                                {
                                    // The difference is measured from the starting spacing. For
                                    // example, with a start of 100 and a current spacing of 250,
                                    // the difference is 150; it is sent when it has not fallen
                                    // more than 200 below the last value sent, and pinchValue
                                    // becomes 150.
                                    float difference = currentLength - initLength;

                                    if (-200 < (difference - pinchValue))
                                    {

                                        pinchValue = difference;
                                        jniSendCommand("pinch," + pinchValue);
                                    }
                                }
                            }
                            break;
                        }
                    }

                    break;
                }
           }
        }
        else
        {
            // Without pinch support, moves are sent as "drag," commands instead of through
            // jniDrag.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                jniSendCommand("touch," + (int)event.getX() + "," + (int)event.getY());
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                jniSendCommand("touch_up," + (int)event.getX() + "," + (int)event.getY());
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                jniSendCommand("drag," + (int)event.getX() + "," + (int)event.getY());
            }
        }

        return true;
    }

    /**
     * Draws a 4-pixel light-blue outline from the glyph path, then fills the text in white. The
     * paint is left in white FILL style, and any text alignment set on it is used by every call.
     */
    static void drawTextEx(Paint paint, Canvas canvas, String str, float x, float y)
    {
        Path p = new Path();

        paint.setColor(Color.rgb(86, 173, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.getTextPath(str, 0, str.length(), x, y, p);
        canvas.drawPath(p, paint);
        canvas.drawText(str, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(str, x, y, paint);
    }
    
    /**
     * Reads the drawn frame and flips it upright, then checks whether anything was rendered. It
     * captions the image with recipe texts, or with an error message when the frame is blank, then
     * saves it, plays the photo sound, opens it in a viewer and closes the activity. Any exception
     * instead sends an AlertDialog response to the activity.
     */
    private void capture(GL10 gl) 
    {
        boolean bBlack = true;
        int i;
        float TextSize;
        Canvas canvas = null;
        
        try
        {
            int w = iSurfaceWidth;
            int h = iSurfaceHeight;
            int MinSide = (w < h ? w : h);

            gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
            // Four bytes per pixel in RGBA order, for example 720x1280 needs 3,686,400 bytes. That
            // matches ARGB_8888's in-memory byte order, so copyPixelsFromBuffer needs no
            // conversion.
            ByteBuffer buff = ByteBuffer.allocateDirect(w*h*4);
            buff.position(0);
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buff);

            Bitmap bitmapTmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapTmp.copyPixelsFromBuffer(buff);

            // ソース画像が未だ描画されていない場合を検出する
            for(i = 0; i < MinSide; i += 100)
            {
                // Samples one byte at offsets (i*MinSide+i)*4 for i = 0, 100, 200 and so on below
                // MinSide; a MinSide of 720 gives eight samples. Any nonzero byte clears bBlack.
                buff.position((i * MinSide + i) * 4);
                if (buff.get() != 0)
                {
                    bBlack = false;
                    break;
                }
            }
            
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Canvas
            canvas = new Canvas(bitmap);
            
            // CopyTop
            Matrix matrix = new Matrix();
            // GL rows start at the bottom. Scaling y by -1 and then shifting down by h turns the
            // image upright inside 0..h.
            matrix.postScale(1.0f, -1.0f);
            matrix.postTranslate(0.0f, h);
            canvas.drawBitmap(bitmapTmp, matrix, paint);

            // GetText
            IniProfile Recipe = mCaptureRecipe;

            String Category = "Photo";

            // Defaults to 64 when the photo recipe has no MenuIconSize.
            int MenuIconSize = Recipe.getInt(Category, "MenuIconSize", 64);

            String title = getResources().getString(R.string.title_sphere);
            String lv = AndroidApp.getText(getContext(), "photo_lv", Category, Recipe);
            String exp  = AndroidApp.getText(getContext(), "photo_exp", Category, Recipe);
            String wood = AndroidApp.getText(getContext(), "photo_wood", Category, Recipe);
            String food = AndroidApp.getText(getContext(), "photo_food", Category, Recipe);
            String days = AndroidApp.getText(getContext(), "photo_days", Category, Recipe);

            String title_Days = title + " " + days;
            String title_Short = lv + " " + exp;

            // 文字サイズは長い方の文字列に合わせる
            if (title_Days.length() > title_Short.length())
            {
                title_Short = title_Days;
            }

            String errors[] = null;
            float TargetWidth = MinSide * 0.9f;
            float ScaleRatio;

            // Blank frame: the widest error line, measured at the paint's default size, becomes
            // the text that has to fit, and the target widens to 90% of the full width.
            if (bBlack)
            {
                ScaleRatio = 1.0f;

                // Error Message
                errors = getResources().getString(R.string.photo_error).split("\\r\\n|\\n");
                title_Short = "";
                float ErrorStrWidth = 0;
                for (String it : errors)
                {
                    float ew = paint.measureText(it);
                    if (ErrorStrWidth < ew)
                    {
                        title_Short = it;
                        ErrorStrWidth = ew;
                    }
                }

                TargetWidth = w * 0.9f;
            } 
            else
            {
                ScaleRatio = 4.0f;
            }

            // CalculateTextSize
            TextSize = MenuIconSize / ScaleRatio;
            for (int ShrinkIndex = 1; ShrinkIndex < 10; ShrinkIndex++)
            {
                paint.setTextSize(TextSize);

                float tw = paint.measureText(title_Short);
                if (tw < TargetWidth)
                {
                    break;
                }

                TextSize = MenuIconSize / (ScaleRatio + ShrinkIndex);
            }

            Paint.FontMetrics fm = paint.getFontMetrics();

            // Half a text height of margin from the image edges.
            float margin = TextSize / 2.0f;

            if (bBlack && (errors != null))
            {
                // Error lines are drawn in red from the top-left, stepping down by 1.25 times the
                // text size.
                float y0 = TextSize + fm.bottom;
                float x0 = 0;
                {
                    float r = 1.25f;

                    paint.setColor(Color.RED);
                    for (String it : errors)
                    {
                        canvas.drawText(it, x0, y0, paint);
                        y0 += TextSize * r;
                    }
                }
            }
            else
            {
                // Level goes top-left, the title and day count go bottom-left, and experience,
                // wood and food are right-aligned in a column at the top-right.
                drawTextEx(paint, canvas, lv, margin, TextSize + fm.bottom);
                drawTextEx(paint, canvas, title_Days, margin, h - margin - fm.bottom);

                paint.setTextAlign(Paint.Align.RIGHT);
                float y0 = TextSize + fm.bottom;
                float x0 = w - margin;
                {
                    float r = 1.25f;

                    drawTextEx(paint, canvas, exp, x0, y0);
                    drawTextEx(paint, canvas, wood, x0, y0 + TextSize * r);
                    drawTextEx(paint, canvas, food, x0, y0 + TextSize * r * 2);
                }
            }

            // Insert-then-view: the content Uri returned by MediaStore is what the viewer intent
            // opens.
            Uri uri = savePngImage(getContext(), bitmap);

            PlayMusic("photo.ogg");

            Intent gotoGallery = new Intent(Intent.ACTION_VIEW, uri);
            gotoGallery.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            _Activity.startActivity(gotoGallery);
            _Activity.finish();
        }
        catch (Exception ex)
        {
            {
                // Built in the same form as a native response, so dispatchResponse shows it like
                // any other dialog request.
                IniProfile ini = new IniProfile();
                ini.putString("", "", "AlertDialog");
                ini.putString("AlertDialog", "Title", "title_sphere");
                ini.putString("AlertDialog", "Message", "photo_error_dialog");

                _Activity.dispatchResponse(ini.toString());
            }
        }
    }

    public static Uri savePngImage(Context context, Bitmap bitmap)
    {
        // A quality of 0 selects PNG output.
        return savePngImage(context, bitmap, 0);
    }

    /**
     * Quality 0 means PNG, and the 100 passed on is ignored because PNG is lossless; any other
     * value writes a JPEG at that quality. The name has one-second resolution, for example
     * Screenshot_2000-01-31-12-00-05.PNG, so two saves in the same second share one file.
     */
    public static Uri savePngImage(Context context, Bitmap bitmap, int quality)
    {
        boolean Png = false;
        if (quality == 0)
        {
            Png = true;
            quality = 100;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        Date d = new Date();
        String FilenameOnly = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
            + "/Screenshots/Screenshot_" + sdf.format(d);
        String filename = FilenameOnly + (Png ? ".PNG" : ".JPG"); 

        try
        {
            // A failure to create the directory is ignored; the FileOutputStream below then throws
            // FileNotFoundException.
            File parentDir = new File(filename).getParentFile();
            if (parentDir.exists() == false)
            {
                parentDir.mkdirs();
            }
        }
        catch (Exception ex)
        {
        }

        try
        {
            FileOutputStream out = new FileOutputStream(filename);
            try
            {
                bitmap.compress(Png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Nothing was saved: no album entry, and the caller shows its failure alert.
            throw new IllegalStateException(e);
        }
        
        // アルバムへ追加
        Uri uri = Uri.fromFile(new File(filename));
        // Registers the written file under its real path; the Uri returned by insert is what the
        // caller receives, and it can be null.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, uri.getLastPathSegment());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
        values.put(MediaStore.Images.Media.MIME_TYPE, Png ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, uri.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        ContentResolver contentResolver = context.getContentResolver();

        Uri uriWriteResult = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        return uriWriteResult;
    }
    
    /**
     * Asks MediaStore for a new row, reads its "_data" path and writes the bitmap there as a JPEG
     * at quality 90. If the write did not complete, the row is deleted and null is returned, so
     * the caller never gets a row without a file behind it.
     */
    public static Uri savePngImage0(Context context, Bitmap bitmap)
    {
        ContentResolver contentResolver = context.getContentResolver();
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 

        if (uri != null)
        {
            boolean savedReal = false;
            // The new row's path is read back through a query because the provider chose the path
            // itself.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if ((cursor != null) && cursor.moveToNext())
            {
                String path = cursor.getString(cursor.getColumnIndex("_data"));

                try
                {
                    File parentDir = new File(path).getParentFile();
                    if (parentDir.exists() == false)
                    {
                        parentDir.mkdirs();
                    }
                }
                catch (Exception ex)
                {
                }

                try
                {
                    FileOutputStream out = new FileOutputStream(path);
                    try
                    {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        savedReal = true;
                    }
                    finally
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                }
            }

            // The cursor is closed before any delete, on both the success and the failure path.
            if (cursor != null)
            {
                cursor.close();
            }

            if (savedReal == false)
            {
                contentResolver.delete(uri, null, null);
                return null;
            }
        }
        
        return uri;    
    }

    private void Uninit()
    {
    }
}
