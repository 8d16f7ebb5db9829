/*
 * Runs a PS1 emulation session on top of SDLActivity. Before the base class starts, prepare reads
 * the launch intent, picks the core library and the system and save folders, converts an .mdf disc
 * if needed and installs a BIOS file. getArguments then passes these to the native side as
 * positional strings. A touch pad overlay sits over the SDL layout, and the in-game menu pauses
 * the native core, sends save, load or quit commands, or hands control to pad layout editing. Key
 * and joystick events are watched so the overlay learns when a physical controller is in use.
 */
package io.github.lordelix.spike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

public class Ps1Activity extends SDLActivity {
    public static final String EXTRA_GAME = "ps1.game";
    public static final String EXTRA_DISC = "ps1.disc";
    public static final String EXTRA_RENDERER = "ps1.renderer";
    public static final String EXTRA_SCALE = "ps1.scale";
    public static final String EXTRA_BIOS = "ps1.bios";
    public static final String ROOT = "/sdcard/FlipendoPS1";

    /**
     * A BIOS file must have exactly this many bytes. The size decides whether a user file is
     * accepted and whether the bundled copy in the system folder must be rewritten.
     */
    static final long BIOS_SIZE = 524288L;
    static final String BUNDLED_BIOS = "openbios.bin";

    /**
     * Command codes that the menu passes to nativeCommand.
     */
    static final int CMD_SAVE_STATE = 1;
    static final int CMD_LOAD_STATE = 2;
    static final int CMD_QUIT = 3;

    private File core;
    private File systemDir;
    private File saveDir;
    private File disc;
    private int scale = 2;
    private String renderer = "opengl";
    private String biosName = BUNDLED_BIOS;
    private Ps1PadView pad;

    /**
     * Keeps showMenu from stacking a second dialog. Only the dialog's dismiss listener clears it.
     */
    private boolean menuOpen;

    static String tr(String key) {
        return Tr.tr(key);
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "ps1host" };
    }

    @Override
    protected String[] getArguments() {
        // The native side reads these by position: core, disc, system dir, save dir, scale, BIOS
        // file name inside the system dir, renderer. All of them are filled by prepare.
        return new String[] {
            core.getPath(), disc.getPath(), systemDir.getPath(), saveDir.getPath(),
            String.valueOf(scale), biosName, renderer,
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tr and prepare run before super.onCreate so that strings and every launch field exist
        // before the SDL base class starts.
        Tr.init(this);
        prepare(getIntent());
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // mLayout comes from SDLActivity. When it is null no overlay is made, pad stays null, and
        // every later use checks for that.
        if (mLayout != null) {
            pad = new Ps1PadView(this, new Ps1PadView.Listener() {
                @Override
                public void onMenu() {
                    showMenu();
                }

                @Override
                public void onEditDone() {
                    // Leaving layout editing resumes the core. This pairs with showMenu, which
                    // skips its own resume when editing was chosen.
                    nativePause(false);
                }
            });
            mLayout.addView(pad,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // A controller that is already attached is reported at once, without waiting for its
            // first button press or stick movement.
            if (padConnected()) {
                pad.onRealPadInput();
            }
        }
    }

    private void prepare(Intent intent) {
        // A missing intent or extra falls back to game "ps1", scale 2 and the renderer that
        // Ps1Setup.renderer gives for null.
        String game = intent != null ? intent.getStringExtra(EXTRA_GAME) : null;
        if (game == null) {
            game = "ps1";
        }
        String path = intent != null ? intent.getStringExtra(EXTRA_DISC) : null;
        scale = intent != null ? Ps1Setup.clampScale(intent.getIntExtra(EXTRA_SCALE, 2)) : 2;
        renderer = Ps1Setup.renderer(intent != null ? intent.getStringExtra(EXTRA_RENDERER) : null);

        core = new File(getApplicationInfo().nativeLibraryDir, "libswanstation.so");
        systemDir = new File(getFilesDir(), "ps1/system");
        systemDir.mkdirs();
        // Fall back to app storage when the game folder cannot hold saves.
        saveDir = new File(Ps1Setup.defaultDir(game), "saves");
        // The fallback is used only when the game folder neither exists nor can be created. For
        // game "abc" it becomes <external files>/ps1/abc/saves, or the same path under the
        // internal files dir when there is no external storage.
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
            File external = getExternalFilesDir(null);
            saveDir = new File(external != null ? external : getFilesDir(),
                    "ps1/" + game + "/saves");
            saveDir.mkdirs();
        }

        // With no disc extra this is an empty File. Its name is empty, so needsConversion returns
        // false.
        disc = path != null ? new File(path) : new File("");
        // If conversion fails the error is only logged, and disc keeps the .mdf path that is
        // passed to the core.
        if (Ps1DiscConverter.needsConversion(disc)) {
            try {
                disc = Ps1DiscConverter.convertMdf(disc, new File(Ps1Setup.defaultDir(game), "disc"));
            } catch (IOException e) {
                Log.e("lordelix", "PS1 disc conversion failed: " + e.getMessage());
            }
        }

        String bios = intent != null ? intent.getStringExtra(EXTRA_BIOS) : null;
        try {
            // A user BIOS is used only when its length is exactly BIOS_SIZE. A missing file has
            // length 0, so it falls to the bundled branch. The file is always copied as
            // user-bios.bin, replacing any earlier copy.
            if (bios != null && new File(bios).length() == BIOS_SIZE) {
                biosName = "user-bios.bin";
                copy(new FileInputStream(bios), new File(systemDir, biosName));
            } else {
                biosName = BUNDLED_BIOS;
                File bundled = new File(systemDir, BUNDLED_BIOS);
                // The bundled asset is copied only when the system folder lacks it or holds a file
                // of the wrong size, so later launches reuse it.
                if (!bundled.isFile() || bundled.length() != BIOS_SIZE) {
                    copy(getAssets().open("ps1/" + BUNDLED_BIOS), bundled);
                }
            }
        } catch (IOException e) {
            // biosName keeps the value just set even when the copy failed.
            Log.e("lordelix", "PS1 BIOS: " + e.getMessage());
        }
    }

    /**
     * Both streams are closed in every case, the output first. The input is closed even if opening
     * the output throws. The loop stops when a read returns 0 or -1.
     */
    private static void copy(InputStream in, File out) throws IOException {
        try {
            OutputStream stream = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[0x10000];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    stream.write(buffer, 0, n);
                }
            } finally {
                stream.close();
            }
        } finally {
            in.close();
        }
    }

    // The core stays paused while the menu is open, and while the pad layout is edited.
    void showMenu() {
        // Does nothing while a menu is already open or the pad layout is being edited.
        if (menuOpen || pad != null && pad.isEditing()) {
            return;
        }
        menuOpen = true;
        nativePause(true);
        // The flag is held in a one-element array so the click listener can set it and the dismiss
        // listener can read it.
        final boolean[] editing = {false};
        String[] items = {
            tr("Resume"), tr("Save state"), tr("Load state"),
            tr("Control layout"), tr("Quit game"),
        };
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(tr("PS1"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items: 0 Resume, 1 save, 2 load, 3 layout, 4
                        // quit. Layout does nothing when there is no overlay.
                        if (which == 1) {
                            nativeCommand(CMD_SAVE_STATE);
                        } else if (which == 2) {
                            nativeCommand(CMD_LOAD_STATE);
                        } else if (which == 3 && pad != null) {
                            editing[0] = true;
                            pad.startEditing();
                        } else if (which == 4) {
                            nativeCommand(CMD_QUIT);
                        }
                        // Resume needs no state change.
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This runs after any item choice and also after a dismiss from back or an
                        // outside tap. When layout editing was chosen the core stays paused until
                        // onEditDone.
                        menuOpen = false;
                        if (!editing[0]) {
                            nativePause(false);
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back opens the in-game menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up, so it never reaches SDL. The menu opens only
            // on key-up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showMenu();
            }
            return true;
        }
        // Tell the touch overlay that a real pad is in use.
        if (pad != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && isPadKey(event)) {
            pad.onRealPadInput();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad != null && event.getAction() == MotionEvent.ACTION_MOVE
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            int[] axes = {
                MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            };
            for (int axis : axes) {
                // An axis counts only when it is deflected at least 0.5 either way, so values near
                // centre do not mark a real pad as active.
                if (Math.abs(event.getAxisValue(axis)) >= 0.5f) {
                    pad.onRealPadInput();
                    break;
                }
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private static boolean isPadKey(KeyEvent event) {
        int source = event.getSource();
        // A key counts as a pad key when its source has the gamepad or joystick bits, or when its
        // keycode is a gamepad button.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || KeyEvent.isGamepadButton(event.getKeyCode());
    }

    private static boolean padConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Virtual and vanished devices are skipped. The first device that reports a gamepad or
            // joystick source is enough.
            if (device == null || device.isVirtual()) {
                continue;
            }
            int source = device.getSources();
            if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    static native void nativePause(boolean pause);

    static native void nativeCommand(int command);

    static native void nativeSetPad(int active);
}
