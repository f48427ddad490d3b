/*
 * Runnable that passes the hide flag (true hides, false shows) to the network of the sponsor that
 * controller.banner holds when it runs.
 */
package ads.sdk.mediation.core;

/** Hides the banner, or shows it again. */
public class BannerHideTask implements Runnable
{
    private final AdController controller;
    private final boolean hide;

    public BannerHideTask(AdController controller, boolean hide)
    {
        this.controller = controller;
        this.hide = hide;
    }

    @Override
    public void run()
    {
        controller.banner.network.hideBanner(hide);
    }
}
