/*
 * Opens the app's start screen in portrait with the dark theme, records itself as the current
 * activity, reloads saved state and requests a messaging token. Both the image and the button open
 * the menu screen.
 */
package sms.nasems;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class Index extends AppCompatActivity {





    @Override
    public void onBackPressed()
    {
        // Back moves the whole task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_index);

        NasemsUtils.applyDarkTheme(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        NasemsUtils.currentActivity = this;

        NasemsUtils.reloadState();

        NasemsUtils.showTitleSafely("",R.id.activity_index,"");

        findViewById(R.id.topprogress).setVisibility(View.INVISIBLE);

        NasemsUtils.fetchFcmToken();

        ImageView imageView = findViewById(R.id.imageView3);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NasemsUtils.switchToPage(menu.class);
            }
        });

        findViewById(R.id.imageButton4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NasemsUtils.switchToPage(menu.class);
            }
        });
    }



}
