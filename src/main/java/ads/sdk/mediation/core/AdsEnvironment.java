/*
 * A shared holder for the orientation detector and the latest angle it reported.
 */
package ads.sdk.mediation.core;

/** What the ads know of the device: the orientation detector and the last angle it saw. */
public class AdsEnvironment
{
    public static AdsEnvironment instance;

    public OrientationDetector orientationDetector;
    public int angle;
}
