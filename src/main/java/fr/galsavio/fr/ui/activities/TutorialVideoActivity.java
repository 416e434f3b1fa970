package fr.galsavio.fr.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import fr.galsavio.fr.R;

/**
 * The app's presentation video, played from the raw resource "tutorial_video" with the standard
 * controls. Without that resource in the build, the poster stays with an unavailable notice.
 */
public class TutorialVideoActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        // The resource is looked up by name so the build does not need the file. A result of 0
        // means there is no such resource, and the poster stays.
        int video = getResources().getIdentifier("tutorial_video", "raw", getPackageName());
        if (video != 0) {
            VideoView videoView = findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            findViewById(R.id.unavailableContainer).setVisibility(View.GONE);
            videoView.setMediaController(new MediaController(this));
            // An android.resource URI built from the package and the numeric id plays the raw
            // resource.
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + video));
            videoView.start();
        }
    }
}
