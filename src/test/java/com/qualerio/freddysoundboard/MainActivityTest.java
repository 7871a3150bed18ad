/*
 * Robolectric tests that start MainActivity and check that it shows Tab2's grid, with one button
 * per label, and that tapping a button plays that position's sound. Real media playback is
 * replaced by ShadowMediaPlayer, whose listener captures every player so the test can read back
 * each player's source resource.
 */
package com.qualerio.freddysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.qualerio.freddysoundboard.tabs.Tab2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher activity shows Tab2's grid, one button per label. */
    @Test
    public void opensOnTheGridOfSoundButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.tabTwoGridView);
        ListAdapter adapter = grid.getAdapter();
        // The expected labels come from a fresh Tab2, so the test follows any change to that
        // array.
        String[] items = new Tab2().items;

        // A laid-out grid has children, which the click test reaches through getChildAt.
        assertTrue(grid.getChildCount() > 0);
        assertEquals(146, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(items[i], ((Button) adapter.getView(i, null, grid)).getText().toString());
        }
    }

    /** A tap plays the sound of the tapped position, not of another. */
    @Test
    public void tapPlaysTheSoundOfThatPosition() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Gives every source a 300 ms duration; ShadowMediaPlayer needs media info for a source
        // before the player can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records players in creation order, so index 0 is the first tap (position 2) and index 1
        // is the second (position 4).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.tabTwoGridView);

        grid.getChildAt(2).performClick();
        grid.getChildAt(4).performClick();

        // Guards the test itself: if both positions shared a sound, the asserts below could not
        // tell the two taps apart.
        assertNotEquals(Tab2.soundfiles[2], Tab2.soundfiles[4]);
        assertEquals(Tab2.soundfiles[2], shadowOf(players.get(0)).getSourceResId());
        assertEquals(Tab2.soundfiles[4], shadowOf(players.get(1)).getSourceResId());
        assertTrue(players.get(1).isPlaying());
    }
}
