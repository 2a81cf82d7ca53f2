// Stand-in for the YouTube Android Player API: YouTubeIntents. Builds a plain ACTION_VIEW intent
// for the video's watch page; the two options are carried as extras.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen,
                                                          boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)));
        intent.putExtra("fullscreen", fullscreen);
        intent.putExtra("finishOnEnd", finishOnEnd);
        return intent;
    }
}
