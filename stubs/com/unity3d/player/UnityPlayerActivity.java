// Stand-in for Unity's player: the activity that hosts the game. The engine is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Adds nothing to Activity; Unity's own activity creates and shows its player.
 */
public class UnityPlayerActivity extends Activity {
}
