/*
 * Builds a vertical column of three buttons whose labels pass through Tr, then starts an update
 * check. Play PS1 looks for a disc in the PS1 game folder and starts Ps1Activity with the game
 * name and disc path, while Play PS2 starts Ps2Activity at once. Choose PS2 disc scans
 * Ps2Setup.ROOT and one level of its subfolders and lists what it finds as paths relative to ROOT.
 * A pick stores the game and its disc or folder in the "ps2play" preferences, which Ps2Activity
 * reads when it starts.
 */
package io.github.lordelix.spike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The start screen: Play PS1, Play PS2 and Choose PS2 disc; it also looks for an update. */
public class LauncherActivity extends Activity {

    static String tr(String key) {
        return Tr.tr(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tr.init has to run before any tr call below, because each label is read once, when its
        // button is built.
        Tr.init(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(button(tr("Play PS1"), v -> playPs1()));
        column.addView(button(tr("Play PS2"), v -> startActivity(new Intent(this, Ps2Activity.class))));
        column.addView(button(tr("Choose PS2 disc"), v -> choosePs2Disc()));
        setContentView(column);
        // checkIfDue compares against the saved time of the last answered check, so calling it on
        // every creation does not fetch every time.
        new Updater(this).checkIfDue();
    }

    private Button button(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    private void playPs1() {
        File dir = Ps1Setup.defaultDir("ps1");
        File disc = Ps1DiscConverter.findDisc(dir, 2);
        // A null result means no disc was found, so the launch stops and a toast names the folder
        // that was searched.
        if (disc == null) {
            toast(tr("No PS1 disc found in ") + dir);
            return;
        }
        startActivity(new Intent(this, Ps1Activity.class)
                .putExtra(Ps1Activity.EXTRA_GAME, "ps1")
                .putExtra(Ps1Activity.EXTRA_DISC, disc.getPath()));
    }

    /** Lists the disc images and disc folders in Ps2Setup.ROOT and its direct subfolders. */
    private void choosePs2Disc() {
        ArrayList<File> discs = new ArrayList<>();
        // listFiles gives null when ROOT is missing or cannot be read; the list then stays empty
        // and the toast below is shown.
        File[] top = new File(Ps2Setup.ROOT).listFiles();
        if (top != null) {
            // Sorting orders entries by path, and each top-level folder's own entries are added
            // right after it.
            Arrays.sort(top);
            for (File f : top) {
                addDisc(discs, f);
                // Only one level down is scanned, and a folder is scanned whether or not it also
                // counted as a disc folder.
                File[] inner = f.isDirectory() ? f.listFiles() : null;
                if (inner == null) continue;
                Arrays.sort(inner);
                for (File g : inner) addDisc(discs, g);
            }
        }
        if (discs.isEmpty()) {
            toast(tr("No PS2 disc images or disc folders in ") + Ps2Setup.ROOT);
            return;
        }
        String[] names = new String[discs.size()];
        for (int i = 0; i < names.length; i++) {
            // The ROOT prefix and its separator are cut off, so with ROOT "/x/ps2" the path
            // "/x/ps2/Game/disc.iso" is shown as "Game/disc.iso".
            names[i] = discs.get(i).getPath().substring(Ps2Setup.ROOT.length() + 1);
        }
        // names and discs share indexes, so which picks the matching File.
        new AlertDialog.Builder(this)
                .setTitle(tr("Choose PS2 disc"))
                .setItems(names, (dialog, which) -> pickPs2Disc(discs.get(which)))
                .show();
    }

    private static void addDisc(ArrayList<File> discs, File f) {
        // A file counts by its image name and a folder by isDiscFolder; anything else is skipped.
        if (f.isFile() ? Ps2Setup.isImageName(f.getName()) : Ps2Setup.isDiscFolder(f)) discs.add(f);
    }

    private void pickPs2Disc(File picked) {
        File disc = picked.isFile() ? Ps2Setup.normalizePicked(picked) : picked;
        String serial = Ps2Setup.serialOf(disc);
        String game = Ps2Setup.gameOf(serial);
        // Nothing is saved when the game is unknown; the toast says whether no serial was read or
        // the serial is not supported.
        if (game == null) {
            toast(serial == null ? tr("No PS2 serial found on ") + disc.getName()
                    : tr("This game is not supported: ") + serial);
            return;
        }
        // A saved image wins over a saved folder in Ps2Setup.resolveDisc, so a folder pick drops it.
        getSharedPreferences("ps2play", Context.MODE_PRIVATE).edit()
                .putString(Ps2Setup.PREF_GAME, game)
                .remove(Ps2Setup.PREF_DISC + game)
                .putString((disc.isFile() ? Ps2Setup.PREF_DISC : Ps2Setup.PREF_FOLDER) + game, disc.getPath())
                .apply();
        // Column 0 of each GAMES row is compared with the game key, and column 2 is the text
        // shown.
        for (String[] known : Ps2Setup.GAMES) {
            if (known[0].equals(game)) toast(tr("Chosen: ") + known[2]);
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
