package com.elmetia.reward;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.reward.RewardApi;
import com.elmetia.fragment.BaseFragment;

/** Claims share rewards for the logged-in user. */
public class RewardHelper {

    /**
     * Claims the reward. Without a logged-in user the login page opens instead and nothing is
     * sent (the page claims again once the user logs in). With showLoading the page shows its
     * loading state while the request runs.
     */
    public static int claimReward(final BaseFragment page, String rewardId, final boolean showLoading,
            final KTNetRequestAdapter adapter) {
        if (!PageUtils.ensureLoggedInDefault(page, null)) {
            return 0;
        }
        if (showLoading) {
            page.showLoading();
        }
        return RewardApi.claimReward(rewardId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (showLoading) {
                    page.hideLoading();
                }
                if (!success) {
                    PageUtils.showErrorToast(error);
                }
                if (adapter != null) {
                    adapter.onNetRequestComplete(request, success, result, error);
                }
            }
        });
    }
}
