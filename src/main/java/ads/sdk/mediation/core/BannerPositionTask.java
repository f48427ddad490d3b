/*
 * Runnable that hands the stored position to the network of whichever sponsor controller.banner
 * holds when it runs, not when it was built.
 */
package ads.sdk.mediation.core;

/** Moves the banner to the top or the bottom. */
public class BannerPositionTask implements Runnable
{
    private final AdController controller;
    private final int position;

    public BannerPositionTask(AdController controller, int position)
    {
        this.controller = controller;
        this.position = position;
    }

    @Override
    public void run()
    {
        controller.banner.network.setBannerPosition(position);
    }
}
