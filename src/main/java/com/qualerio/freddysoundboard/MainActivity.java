/*
 * Hosts the soundboard by adding a Tab2 fragment on first creation, then plays a grid position's
 * sound each time Tab2 reports a tap.
 */
package com.qualerio.freddysoundboard;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qualerio.freddysoundboard.tabs.Tab2;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore, the fragment manager re-adds the saved fragment itself, so adding
        // another here would stack two grids.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Tab2()).commit();
        }
    }

    /**
     * Called by Tab2's grid on a tap: plays the sound at that grid position.
     */
    public void TabTwoItemClicked(int position) {
        // The position indexes Tab2.soundfiles directly, so it must lie within that array. Each
        // tap makes its own player, so overlapping taps play together.
        MediaPlayer player = MediaPlayer.create(this, Tab2.soundfiles[position]);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Frees each player once its sound ends.
                mp.release();
            }
        });
        player.start();
    }
}
