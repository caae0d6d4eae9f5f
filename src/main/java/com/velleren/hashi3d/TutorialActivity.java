/*
 * Hosts the interactive tutorial: it loads the tutorial layout, locks the screen to portrait and
 * adds a TutorialHashi3dView. Its action-bar home button returns to MainActivity. The layout must
 * be set before the view is built, because the view's setup casts its context to Activity and
 * looks up the tutorial text view and button in that layout.
 */
package com.velleren.hashi3d;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TutorialActivity extends Activity implements View.OnTouchListener {

TutorialHashi3dView hashi3dView = null;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);
    
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    
    setTitle("Hashi 3D Tutorial");
    
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.TutorialHashi3dViewId);
    
    hashi3dView = new TutorialHashi3dView(rl.getContext());
    
    rl.addView(hashi3dView);
    
    
    ActionBar actionBar = getActionBar();
    
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);
}


@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
    switch (item.getItemId()){
    case android.R.id.home:
        Intent intent = new Intent(this, MainActivity.class);
        // Finishes the activities above an existing MainActivity in the task rather than stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
	}
    
	return true;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
	return false;
}

}
