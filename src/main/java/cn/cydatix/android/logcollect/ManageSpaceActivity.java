/*
 * An empty Activity subclass that adds nothing to Activity's inherited behaviour.
 */
package cn.cydatix.android.logcollect;

import android.app.Activity;

public class ManageSpaceActivity extends Activity {
}
