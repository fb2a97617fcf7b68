// Stand-in for the Unity engine's player activity, which the game ships and which is not rebuilt
// here: DownloadActivity starts it once the OBB data file is in place.
package jp.co.daldaro.android.alcheringa;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
