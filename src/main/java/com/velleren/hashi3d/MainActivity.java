/*
 * Builds the main menu: a full-screen background with a scrolling column of buttons for the
 * tutorial, the welcome pack and three puzzle packs, each pack button showing how many of its
 * puzzles are solved. On creation it binds to Google Play's in-app billing service, and once
 * connected, restorePurchases sets the three unlock flags from the purchases the account owns. If
 * a pack is unlocked, its button saves the pack number in shared preferences and opens
 * ChoosePuzzleActivity. Otherwise the button asks whether to buy the pack, runs the purchase flow
 * and reads the purchases again when that flow returns. The button column is rebuilt on each
 * resume, so the solved counts stay current.
 */
package com.velleren.hashi3d;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    private RelativeLayout topLayout;
    private ScrollView scrollView = null;
    
    private static final long MIN_TIME_BETWEEN_TOUCHES = 200;	// Only allow touches to be detected 0.2s after the last touch.
    /**
     * Static, so it is shared by every instance; confirmPurchasePuzzlePack updates it on every
     * call, whether or not a dialog is shown.
     */
    public static long timeOfLastTouch = 0;
    
    /**
     * The connection is bound in setUpInAppPurchases. mService stays null until onServiceConnected
     * runs and becomes null again on disconnection, and restorePurchases and purchasePuzzlePack
     * call it directly.
     */
    private ServiceConnection connection;
    private IInAppBillingService mService;
    /**
     * The unlock flags are held only in memory and start false on each creation; restorePurchases
     * sets them again from Google Play.
     */
    private boolean unlockedPuzzlePack1 = false;
    private boolean unlockedPuzzlePack2 = false;
    private boolean unlockedPuzzlePack3 = false;
    
    static public final String SELECTED_PUZZLE_PACK = "SELECTED_PUZZLE_PACK";
    /**
     * Pack number 0 is the welcome pack, whose puzzles take global numbers 1–10.
     */
    static public final int WELCOME_PUZZLE_PACK = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("Hashi 3D");

        // Keep the menu in portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        topLayout = new RelativeLayout(this);
        createBackgroundImage();
        createScrollView();
        setContentView(topLayout);
        
        // Get the user's purchased purchases.
        setUpInAppPurchases();
    }
    
    // This function generates the SKU that can be used to purchase a specific puzzle pack.
    static public String getSkuForPuzzlePack(int puzzlePackNumber) {
    	// For example, pack 2 gives "com.velleren.hashi3d.puzzlepack2", the product id that
    	// restorePurchases and purchasePuzzlePack match against.
    	return "com.velleren.hashi3d.puzzlepack" + puzzlePackNumber;
    }
    
    /**
     * The callbacks run after bindService returns, so purchases are restored asynchronously, and
     * until then packs 1–3 count as locked.
     */
    private void setUpInAppPurchases() {
        connection = new ServiceConnection() {
        	@Override
        	public void onServiceDisconnected(ComponentName name) {
        		mService = null;
        	}

        	@Override
        	public void onServiceConnected(ComponentName name, 
        			IBinder service) {
        		mService = IInAppBillingService.Stub.asInterface(service);
        		restorePurchases();
        	}
        };
    	
        // Bind to Google Play's billing service.
        Intent serviceIntent =
            new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent target the Play Store app's billing service rather
        // than any app that answers the action.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Queries billing API version 3 for owned in-app items, where RESPONSE_CODE 0 means success.
     * The SKU list and the purchase data list run in parallel, so index i names the same purchase
     * in both. Each owned SKU that matches pack 1, 2 or 3 sets that pack's flag; flags are only
     * ever set to true here, never cleared.
     */
    public void restorePurchases() {
        Bundle ownedItems = null;
        try {
			ownedItems = mService.getPurchases(3, getPackageName(),
			        "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
           ArrayList<?> ownedSkus =
              ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
           ArrayList<?> purchaseDataList =
              ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

           for (int i = 0; i < purchaseDataList.size(); ++i) {
              Object sku = ownedSkus.get(i);
              if (sku.equals(getSkuForPuzzlePack(1))) {
              	unlockedPuzzlePack1 = true;
              } else if (sku.equals(getSkuForPuzzlePack(2))) {
              	unlockedPuzzlePack2 = true;
              } else if (sku.equals(getSkuForPuzzlePack(3))) {
              	unlockedPuzzlePack3 = true;
              }
           }
        }
    }
    
    private void createBackgroundImage() {
    	// Create background image.
    	
    	// We need the screen's width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

    	ImageView backgroundImageView = new ImageView(this);
    	backgroundImageView.setBackgroundResource(R.drawable.menu_bg);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
    	backgroundImageView.setLayoutParams(params);
    	topLayout.addView(backgroundImageView);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // This also runs right after onCreate, so on first start the column built there is
        // replaced at once; on returning from a pack it refreshes the solved counts.
        createScrollView();
    }
    
    private void showMenuForPuzzlePack(int packNumber) {
    	// Save the puzzle pack selected.
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putInt(SELECTED_PUZZLE_PACK, packNumber);
        // commit writes synchronously, so the pack number is stored before ChoosePuzzleActivity
        // reads it in its onCreate.
        editor.commit();
        
        // Bring up the next activity menu.
        Intent intent = new Intent(MainActivity.this, ChoosePuzzleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Counts the solved flags for global puzzle numbers pack*60+1 through pack*60+60, so pack 2
     * checks 121–180; all 60 are checked even for the welcome pack.
     */
    public static int getNumPuzzlesSolvedInPuzzlePack(Context context, int puzzlePackNumber) {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

    	// Get the number of solved puzzles in this puzzle pack.
    	// Puzzles in a pack are numbered from 1 to numPuzzlesPerPack.
        int numPuzzlesPerPack = 60;
        int numSolvedPuzzles = 0;
        int firstPuzzle = puzzlePackNumber*numPuzzlesPerPack;
        for (int puzzleToCheck=1; puzzleToCheck<=numPuzzlesPerPack; puzzleToCheck++) {
        	int puzzleIndex = firstPuzzle + puzzleToCheck;
            String puzzleSolvedKey = PuzzleDesc.getPuzzleSolvedKey(puzzleIndex);
            if (sharedPrefs.getBoolean(puzzleSolvedKey, false)) {
            	numSolvedPuzzles++;
            }
        }
        
        return numSolvedPuzzles;
        
    }
    
    // Returns true if the specified puzzle pack is purchased, false otherwise.
    private boolean isPuzzlePackPurchased(int puzzlePackNumber) {
        // Packs other than 1–3, such as the welcome pack, fall through the switch and count as
        // purchased.
        boolean packPurchased = true;
        switch(puzzlePackNumber) {
			case 1:
				packPurchased = unlockedPuzzlePack1;
				break;
			case 2:
				packPurchased = unlockedPuzzlePack2;
				break;
			case 3:
				packPurchased = unlockedPuzzlePack3;
				break;
        }
        
        return packPurchased;
    }
    
    private GridLayout createGridLayout(int puzzlePackNumber) {
        // We need the screen's width and height.
         Display display = getWindowManager().getDefaultDisplay();
         Point size = new Point();
         display.getSize(size);
         
         GridLayout layout = new GridLayout(this);
         layout.setColumnCount(1);	// Just one puzzle pack per row.
         
         // Buttons span the full screen width minus the grid's own padding, one per row, each 150
         // pixels high.
         int cellWidth = size.x - layout.getPaddingLeft() - layout.getPaddingRight();
         
         // The first button on the menu is the tutorial button.
         Button b = new Button(this);
         b.setText("Tutorial");
         b.setWidth(cellWidth);
         b.setHeight(150);
         b.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				// Each button acts once, on the release of a tap.
 				if (event.getAction() != MotionEvent.ACTION_UP) {
 					return true;
 				}
                Intent intent = new Intent(MainActivity.this,TutorialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
 				return true;
 			}
         });

         layout.addView(b);
         
         // The second button on the menu is the welcome pack.
         b = new Button(this);
         b.setText("Welcome Pack (" + getNumPuzzlesSolvedInPuzzlePack(this, WELCOME_PUZZLE_PACK) + " / 10)");
         b.setWidth(cellWidth);
         b.setHeight(150);
         b.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				if (event.getAction() != MotionEvent.ACTION_UP) {
 					return true;
 				}
 				showMenuForPuzzlePack(WELCOME_PUZZLE_PACK);
 				return true;
 			}
         });

         layout.addView(b);
         
         // Packs 1 to 3; the final copy of i lets each listener keep its own pack number.
         for (int i=1; i<4; i++) {
        	 // Create a button for this puzzle pack.
        	 b = new Button(this);
             b.setText("Puzzle Pack " + i + " (" + getNumPuzzlesSolvedInPuzzlePack(this, i) + " / 60)");
             b.setWidth(cellWidth);
             b.setHeight(150);
             
             final int puzzlePack = i;
             b.setOnTouchListener(new View.OnTouchListener() {
     			@Override
     			public boolean onTouch(View v, MotionEvent event) {
     				if (event.getAction() != MotionEvent.ACTION_UP) {
     					return true;
     				}
     				// The unlock state is read at tap time, so a purchase restored after the menu
     				// was built takes effect without rebuilding it.
     				if (isPuzzlePackPurchased(puzzlePack)) {
     					showMenuForPuzzlePack(puzzlePack);
     				} else {
     					// Let the user purchase this puzzle pack.
     					confirmPurchasePuzzlePack(puzzlePack, getSkuForPuzzlePack(puzzlePack));
     				}
     				return true;
     			}
             });

             layout.addView(b);
         }
         
         return layout;
    }
    
    // Take the user to confirm that they want to purchase a puzzle pack. If yes, goes through purchase process.
    public void confirmPurchasePuzzlePack(final int puzzlePack, final String sku) {
        // The dialog appears only if at least 200 ms have passed since the previous call.
        // timeOfLastTouch is updated even when no dialog is shown: after a call at 1000 ms, a call
        // at 1150 ms shows nothing, and a third call at 1300 ms is measured from 1150 and also
        // shows nothing.
        long currentTime = System.currentTimeMillis();
        long timeDiff =  currentTime - timeOfLastTouch;
        timeOfLastTouch = currentTime;
    	
    	if (timeDiff >= MIN_TIME_BETWEEN_TOUCHES) {
    	    new AlertDialog.Builder(this)
    	        .setTitle("Puzzle Pack " + puzzlePack)
    	        .setMessage("Would you like to purchase Puzzle Pack " + puzzlePack + " (60 puzzles)?")
    	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	purchasePuzzlePack(sku);
    	            }})
    	        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	
    	            }})
    	         .show();
        }
    }
    
    /**
     * Looks up the SKU's details first and launches Google Play's buy screen only if the returned
     * list contains that product id; the result comes back to onActivityResult under request code
     * 1001. Any exception, such as a JSON parse failure or a missing buy intent, is printed and no
     * purchase screen is started.
     */
    public void purchasePuzzlePack(String skuToPurchase) {
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(skuToPurchase);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
			Bundle skuDetails = mService.getSkuDetails(3,
			   getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String> responseList
			      = skuDetails.getStringArrayList("DETAILS_LIST");
			   for (String thisResponse : responseList) {
			      JSONObject object = new JSONObject(thisResponse);
			      String sku = object.getString("productId");
			      String price = object.getString("price");
			      
			      if (sku.equals(skuToPurchase)) {
			    	  Log.v("price = " + price, "price = " +  price);
			      
			          Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
							      skuToPurchase, "inapp", "developerPayload");
					  PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					  startIntentSenderForResult(pendingIntent.getIntentSender(),
							     1001, new Intent(), 0, 0, 0);
			      }
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // Google Play's purchase screen, started for request 1001 in purchasePuzzlePack, returns here:
    // read the owned items again, so that a pack bought there opens at once.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            restorePurchases();
        }
    }
    
    /**
     * Any previous scroll view is removed first, so rebuilding on resume replaces the button
     * column instead of stacking a second one. The new view is added after the background, so it
     * is drawn above the image.
     */
    private void createScrollView() {
    	if (scrollView != null) {
    		scrollView.removeAllViews();
    		topLayout.removeView(scrollView);
    	}
    	
    	scrollView = new ScrollView(this);
    	
    	scrollView.setBackgroundColor(Color.TRANSPARENT);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT,
    			RelativeLayout.LayoutParams.MATCH_PARENT
    	);
    	scrollView.setLayoutParams(params);

    	GridLayout gridLayout = createGridLayout(1);
    	scrollView.addView(gridLayout);
    	topLayout.addView(scrollView);
    }
}
