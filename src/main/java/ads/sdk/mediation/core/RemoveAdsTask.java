/*
 * Runnable that asks the network of the sponsor in controller.banner, read when it runs, to remove
 * its banner.
 */
package ads.sdk.mediation.core;

/** Removes the banner. */
public class RemoveAdsTask implements Runnable
{
    private final AdController controller;

    public RemoveAdsTask(AdController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        controller.banner.network.removeBanner();
    }
}
