package de.valrilor.gofor5;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the rules in FragmentHelpRules.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentHelpRules()).commit();
        }
    }
}
