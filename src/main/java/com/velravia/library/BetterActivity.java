package com.velravia.library;

import android.app.Activity;

/**
 * Common base of the achievement screens.
 */
public class BetterActivity extends Activity {
}
