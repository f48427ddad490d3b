/*
 * Runnable that asks each enabled sponsor's network to load, in config order. Unlike
 * AdController.refresh, it leaves the banner pick unchanged.
 */
package ads.sdk.mediation.core;

/** Every enabled sponsor loads its ads. */
public class CacheAdsTask implements Runnable
{
    private final AdController controller;

    public CacheAdsTask(AdController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        for (AdController.SponsorEntry entry : controller.sponsors) {
            if (entry.enabled) {
                entry.network.load();
            }
        }
    }
}
