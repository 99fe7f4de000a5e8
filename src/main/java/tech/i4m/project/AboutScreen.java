/*
 * Shows the about layout full screen with the navigation bar hidden, and its Home button closes
 * the screen so the activity beneath it comes back.
 */
package tech.i4m.project;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AboutScreen extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_screen);
        View decorView = getWindow().getDecorView();
        // Immersive sticky lets a swipe bring the bars back for a moment before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        Button homeBtn = findViewById(R.id.asHomeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    } // end of onCreate

} // end of class
