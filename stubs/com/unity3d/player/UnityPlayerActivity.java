// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the game's launcher activity, which
// the relaunch alarm and the deep-link trampoline start.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's, this starts no player or view.
        UnityPlayer.currentActivity = this;
    }
}
