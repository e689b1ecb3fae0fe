package com.minoto.tripr.layer;

import android.util.Log;

import com.layer.atlas.Atlas;
import com.layer.sdk.LayerClient;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.utilities.StopWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TriprUserProvider maintains an internal Map of Layer TriprUser objects and retrieves them from Tripr's backend on demand.
 */
public class TriprUserProvider implements Atlas.ParticipantProvider {
    /**
     * Listener interface to receive callbacks after refreshing
     */
    public interface RefreshCallback
    {
        public void done(boolean success, String detailedErrorOnFailure);
    }

    // constants
    private static int retryLimit = 3;

    private static long retryWaitTimeInMillis = 3000;
    private int retryCount = 0;

    // private member variables
    private Map<String, Atlas.Participant> map;

    private boolean refreshInProgress = false;
    private List<RefreshCallback> refreshCallbacks = new ArrayList<RefreshCallback>();

    private TriprApplication application;

    /**
     * TriprUserProvider refreshes TriprUser data from the Tripr backend in order to provide updated User data to Layer
     */
    public TriprUserProvider(TriprApplication application) {
        // set instance variables
        this.application = application;
        this.map = new HashMap<String, Atlas.Participant>();
    }

    public boolean canRefresh()
    {
        LayerClient layerClient = TriprApplication.getLayerController().getLayerClient();

        Log.d("provider", "connected => " + layerClient.isConnected() + ", authenticated => " + layerClient.isAuthenticated() +
                ", authenticated user id: " + layerClient.getAuthenticatedUserId() +
                ", layer participant id: " + TriprApplication.getLayerController().getLayerParticipantId());

        // Refreshing is only allowed when the Layer client is connected, authenticated, and signed
        // in as the same participant id the layer controller expects, so profiles are never
        // fetched for another account.
        return layerClient.isConnected() && layerClient.isAuthenticated() && layerClient.getAuthenticatedUserId().equals(TriprApplication.getLayerController().getLayerParticipantId());
    }

    public void fireRefreshCallbacks(boolean success, String detailedErrorOnFailure)
    {
        // Every queued caller gets the same outcome exactly once, and the list is emptied first so
        // the next refresh collects a new set of callers, even one a callback queues.
        List<RefreshCallback> callbacks = new ArrayList<RefreshCallback>(refreshCallbacks);
        refreshCallbacks.clear();
        for (RefreshCallback callback : callbacks)
            callback.done(success, detailedErrorOnFailure);
    }

    /**
     * Refresh current Layer participant list from the remote server
     */
    public void refresh(RefreshCallback callback) {
        // The callback is queued before the in-progress check, so a caller arriving during a
        // running refresh joins it and is told its outcome. A null callback only triggers a
        // refresh and is used by the retry path.
        if (callback != null)
            this.refreshCallbacks.add(callback);

        //don't launch a new refresh if a refresh is still in progress
        if (!refreshInProgress)
        {
            // Every exit path below clears this flag before firing callbacks, otherwise no later
            // refresh could start.
            refreshInProgress = true;

            //information printed here for debugging purposes
            Log.d("provider", "refreshing...");

            //check if it's valid to try to retrieve the list of user ids
            if (!canRefresh())
            {
                Log.e("provider", "cannot refresh since not connected and validly authenticated to layer");
                refreshInProgress = false;
                fireRefreshCallbacks(false, "layer client error: not connected and validly authenticated");
                return;
            }

            //get list of layer participants
            TriprApplication.getLayerController().getAllParticipantIdsAsync((success, userIds, detailedErrorOnFailure) -> {
                // An empty participant list counts as a retryable failure. With retryLimit 3 and
                // 3000 ms waits, there are at most 4 attempts and about 9 seconds of waiting
                // before callers are told it failed.
                if (userIds.size() < 1)
                {
                    Log.e("provider", "no participant ids to get profiles for");
                    if (retryCount < retryLimit) {
                        Log.e("provider", "refresh failed due to 0 participants received from layer client so trying again in 3 seconds...");
                        // The flag stays true during the wait so new callers queue up instead of
                        // starting a parallel refresh. The retry passes null because the earlier
                        // callbacks are still queued and fire when that attempt ends.
                        Helper.delay(retryWaitTimeInMillis, () -> {
                            retryCount++;
                            refreshInProgress = false;
                            refresh(null);
                        });
                    }
                    else
                    {
                        refreshInProgress = false;
                        fireRefreshCallbacks(false, "no participant ids to get profiles for and exceeded retry limit");
                    }
                }
                else //userIds.size() >= 1
                {
                    Log.d("provider", "requesting layer profiles of " + userIds.size() + " participants");
                    //pull up-to-date participant information from Tripr's backend
                    TriprApplication.getBackend().getLayerProfiles(userIds, (backendSuccess, profiles, detailedErrorOnBackendError) -> {
                        if (!backendSuccess)
                        {
                            Log.e("provider", "getLayerProfiles error: " + detailedErrorOnBackendError);
                            refreshInProgress = false;
                            fireRefreshCallbacks(false, "getLayerProfiles error: " + detailedErrorOnBackendError);
                        }
                        else //backendSuccess
                        {
                            //re-populate the map with the up-to-date participant information
                            Map<String, Atlas.Participant> temp = new HashMap<String, Atlas.Participant>();
                            Log.d("provider", "got " + profiles.size() + " layer profiles from backend");
                            for (TriprUser profile : profiles)
                                temp.put(profile.getLayerParticipantId(), profile);
                            // The new map is filled completely and then swapped in, so lookups
                            // never see a half-built map. Ids the backend returns no profile for
                            // are dropped, and for duplicate ids the later profile wins.
                            this.map = temp;
                            // The retry counter is reset only here. After the limit is used up
                            // with no success in between, a later empty list fails at once with no
                            // retry.
                            retryCount = 0;

                            Log.d("provider", "refreshed successfully");
                            refreshInProgress = false;
                            fireRefreshCallbacks(true, null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only the participant id lookup blocks the calling thread. The profile fetch still finishes
     * through a callback, and retries run through the asynchronous refresh.
     */
    public void refreshSync(RefreshCallback callback) {
        if (callback != null)
            this.refreshCallbacks.add(callback);

        //don't launch a new refresh if a refresh is still in progress
        if (!refreshInProgress)
        {
            refreshInProgress = true;

            //information printed here for debugging purposes
            Log.d("provider", "refreshing...");

            //check if it's valid to try to retrieve the list of user ids
            if (!canRefresh())
            {
                Log.e("provider", "cannot refresh since not connected and validly authenticated to layer");
                refreshInProgress = false;
                fireRefreshCallbacks(false, "layer client error: not connected and validly authenticated");
                return;
            }

            //get list of layer participants
            StopWatch st = new StopWatch("getAllParticipantsIds");
            // The stopwatch times only the blocking participant id lookup.
            List<String> userIds = TriprApplication.getLayerController().getAllParticipantIds();
            st.stopAndGetTimeInMilliseconds();
            if (userIds.size() < 1)
            {
                Log.e("provider", "no participant ids to get profiles for");
                if (retryCount < retryLimit) {
                    Log.e("provider", "refresh failed due to 0 participants received from layer client so trying again in 3 seconds...");
                    Helper.delay(retryWaitTimeInMillis, () -> {
                        retryCount++;
                        refreshInProgress = false;
                        refresh(null);
                    });
                }
                else
                {
                    refreshInProgress = false;
                    fireRefreshCallbacks(false, "no participant ids to get profiles for and exceeded retry limit");
                }
            }
            else //userIds.size() >= 1
            {
                Log.d("provider", "requesting layer profiles of " + userIds.size() + " participants");
                //pull up-to-date participant information from Tripr's backend
                TriprApplication.getBackend().getLayerProfiles(userIds, (backendSuccess, profiles, detailedErrorOnBackendError) -> {
                    if (!backendSuccess)
                    {
                        Log.e("provider", "getLayerProfiles error: " + detailedErrorOnBackendError);
                        refreshInProgress = false;
                        fireRefreshCallbacks(false, "getLayerProfiles error: " + detailedErrorOnBackendError);
                    }
                    else //backendSuccess
                    {
                        //re-populate the map with the up-to-date participant information
                        Map<String, Atlas.Participant> temp = new HashMap<String, Atlas.Participant>();
                        Log.d("provider", "got " + profiles.size() + " layer profiles from backend");
                        for (TriprUser profile : profiles)
                            temp.put(profile.getLayerParticipantId(), profile);
                        this.map = temp;
                        retryCount = 0;

                        Log.d("provider", "refreshed successfully");
                        refreshInProgress = false;
                        fireRefreshCallbacks(true, null);
                    }
                });
            }
        }
    }

    /**
     * Get Participants matching the given search filter, taken from the given result map if present,
     * otherwise from the internal map
     *
     * @param filter Search filter for participants, or null for no filtering
     * @param result Source of Participants to filter, or null to use the internal map
     */
    @Override
    public Map<String, Atlas.Participant> getParticipants(String filter, Map<String, Atlas.Participant> result) {
        Map<String, Atlas.Participant> updated;
        if (result == null) {
            if (filter == null) {
                // With no filter, the map itself is returned, not a copy. Changes made by the
                // caller change the provider's own map or the given result.
                updated = map;
            } else {
                updated = new HashMap<String, Atlas.Participant>();
                for (Atlas.Participant participant : map.values()) {
                    // Every participant is assumed to be a TriprUser, and any other type fails
                    // this cast.
                    TriprUser triprUser = (TriprUser)participant;
                    if (triprUser.matchesFilter(filter))
                        updated.put(triprUser.getLayerParticipantId(), triprUser);
                }
            }
        } else {
            if (filter == null) {
                updated = result;
            } else {
                updated = new HashMap<String, Atlas.Participant>();
                for (Atlas.Participant participant : result.values()) {
                    TriprUser triprUser = (TriprUser)participant;
                    if (triprUser.matchesFilter(filter))
                        updated.put(triprUser.getLayerParticipantId(), triprUser);
                }
            }
        }
        return updated;
    }

    /**
     * Returns the Participant for the given identifier, the system user for a null identifier,
     * or `null` if it is not found
     *
     * @param userId Identifier for requested Participant
     * @return Participant for the given identifier, or `null`
     */
    @Override
    public Atlas.Participant getParticipant(String userId) {
        // A null id stands for the system user. An unknown id, or any id before the first
        // successful refresh, gives null.
        if (userId == null)
            return TriprUser.getSystemUser();

        return map.get(userId);
    }
}
