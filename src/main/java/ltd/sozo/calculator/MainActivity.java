/*
 * Launcher screen whose single button starts StatActivity and finishes itself, so the statistics
 * screen replaces it rather than stacking above it.
 */
package ltd.sozo.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: one button that opens the statistics.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.bt_stat).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, StatActivity.class));
        // With the launcher finished, the back key cannot return to it by popping the stack;
        // MainActivityTest checks that StatActivity starts it again.
        this.finish();
    }
}
