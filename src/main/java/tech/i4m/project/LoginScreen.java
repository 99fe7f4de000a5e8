/*
 * Credential entry screen backed by the private "prefs" shared preferences file. On creation it
 * fills the two text fields from the stored "user" and "pass" values. Login stores the current
 * field contents and logout blanks both stored values. Either way the maps screen is then opened
 * and this activity finishes.
 */
package tech.i4m.project;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class LoginScreen extends AppCompatActivity{

    private static boolean logging = false;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Sticky immersive mode keeps the navigation bar hidden until an edge swipe.
        decorView.setSystemUiVisibility(uiOptions);

        // login
        Button loginBtn = findViewById(R.id.lsLoginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                // The fields are read before finish(), while their views still hold the typed
                // text.
                saveUser();
                finish();
            }
        });

        // logout
        Button logoutBtn = findViewById(R.id.lsLogoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                // Clears the stored credentials but leaves the typed text in the fields, which are
                // discarded when the activity finishes.
                removeUser();
                finish();
            }
        });

        // Prefills the fields so a returning user sees the stored values.
        showUser(); // prepare

    }

    void saveUser()
    {
        try{
            EditText userField = findViewById(R.id.editText);
            EditText passField = findViewById(R.id.editText2);
            String userString = userField.getText().toString();
            String passString = passField.getText().toString();
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user", userString);
            editor.putString("pass", passString);
            // apply() writes asynchronously and reports no failure, unlike commit().
            editor.apply();
            Log.d("console", "saved user: "+userString);
        } catch (Exception e) {
            Log.d("console", "could not saveUser", e);
        }
    }

    void showUser()
    {
        try{
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // Missing keys default to empty, so a first launch shows blank fields.
            String savedUser = prefs.getString("user", "");
            String savedPass = prefs.getString("pass", "");
            EditText userField = findViewById(R.id.editText);
            userField.setText(savedUser);
            EditText passField = findViewById(R.id.editText2);
            passField.setText(savedPass);
        } catch (Exception e) {
            if(logging) Log.d("console", "could not showUser", e);
        }
    }

    void removeUser() {
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Empty strings are written instead of removing the keys; showUser reads blank fields
            // either way.
            editor.putString("user", "");
            editor.putString("pass", "");
            editor.apply();
        } catch (Exception e){
            if(logging) Log.d("console", "could not removeUser", e);
        }
    }

} // end
