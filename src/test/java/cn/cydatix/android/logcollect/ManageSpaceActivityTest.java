/*
 * Checks that the app's manifest names ManageSpaceActivity as its manage-space activity. It also
 * checks that Robolectric can create and start that activity from an explicit intent without it
 * finishing at once.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ManageSpaceActivityTest extends CollectorTestBase {

    @Test
    public void theManageSpaceButtonOpensManageSpaceActivity() throws Exception {
        String name = app.getApplicationInfo().manageSpaceActivityName;
        assertEquals(ManageSpaceActivity.class.getName(), name);
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        // setup drives the activity through create, start and resume, so a finish called in any of
        // them would show in isFinishing.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        assertFalse(activity.isFinishing());
    }
}
