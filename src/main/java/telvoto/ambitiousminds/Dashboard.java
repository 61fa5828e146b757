package telvoto.ambitiousminds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Holds the member's screens: fragments go in the container, the list screens open as activities
 * from the options menu. It starts on the history.
 */
public class Dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        if (savedInstanceState == null) {
            showFragment(new HistoryActivity(), "Dashboard");
        }
    }

    public void setToolbarTitle(String title){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void showFragment(Fragment fragment, String tag){
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.history:
                showFragment(new HistoryActivity(), "Dashboard");
                return true;
            case R.id.provide:
                showFragment(new ProvideActivity(), "Provide Fund");
                return true;
            case R.id.get:
                showFragment(new GetActivity(), "Get Funds");
                return true;
            case R.id.set_package:
                showFragment(new PackageActivity(), "Set Package");
                return true;
            case R.id.edit_profile:
                showFragment(new EditProfile(), "Edit Profile");
                return true;
            case R.id.referrals:
                showFragment(new ReferralActivity(), "Referrals");
                return true;
            case R.id.push:
                startActivity(new Intent(this, PushActivity.class));
                return true;
            case R.id.ph_list:
                startActivity(new Intent(this, PhlistActivity.class));
                return true;
            case R.id.gh_list:
                startActivity(new Intent(this, GhlistActivity.class));
                return true;
            case R.id.matched:
                startActivity(new Intent(this, MatchedActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
