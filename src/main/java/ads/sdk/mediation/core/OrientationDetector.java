/*
 * OrientationEventListener that overwrites environment.angle with each reading: 0 to 359 degrees,
 * or ORIENTATION_UNKNOWN when the device lies flat. Readings arrive only after enable() is called.
 */
package ads.sdk.mediation.core;

import android.app.Activity;
import android.view.OrientationEventListener;

/** Keeps the device's last angle in the environment. */
public class OrientationDetector extends OrientationEventListener
{
    private final AdsEnvironment environment;

    public OrientationDetector(AdsEnvironment environment, Activity activity)
    {
        super(activity);
        this.environment = environment;
    }

    @Override
    public void onOrientationChanged(int angle)
    {
        environment.angle = angle;
    }
}
