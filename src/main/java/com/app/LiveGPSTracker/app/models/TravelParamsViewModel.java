/*
 * Connects screen code to TravelManager for three operations: loading one travel's data from the
 * server, loading tracks for a list of travels, and adding or updating a travel. Each call sets
 * taskStart to true, and its TravelManager callback sets it back to false, so observers can show a
 * busy state. Results arrive through travelLoadData, trackData or addTravelResult. The isLoadTrack
 * flag lets the server-load callback leave the busy state on.
 */
package com.app.LiveGPSTracker.app.models;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.app.TravelManager;

import java.util.ArrayList;
import java.util.HashMap;

public class TravelParamsViewModel extends AndroidViewModel {
    MutableLiveData<String> travelLoadData = new MutableLiveData<>();
    MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    MutableLiveData<ArrayList<TravelManager.Travel>> trackData = new MutableLiveData<>();
    MutableLiveData<AddTravelResult> addTravelResult = new MutableLiveData<>();
    /**
     * When true, the loadTavelData callback leaves taskStart at true, so something else, such as
     * loadTrack's completion, must clear it.
     */
    private boolean isLoadTrack = false;

    public TravelParamsViewModel(Application application) {
        super(application);
        // Starts at false so observers see an idle state before any call is made.
        taskStart.setValue(false);
    }

    public MutableLiveData<AddTravelResult> getAddTravelResult() {
        return addTravelResult;
    }

    public MutableLiveData<ArrayList<TravelManager.Travel>> getTrackData() {
        return trackData;
    }

    public MutableLiveData<String> getTravelLoadData() {
        return travelLoadData;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public boolean isLoadTrack() {
        return isLoadTrack;
    }

    public void setLoadTrack(boolean loadTrack) {
        isLoadTrack = loadTrack;
    }

    public void loadTavelData(final TravelManager.Travel travelParams, final TravelManager travelManager) {
        // Missing arguments return before taskStart is raised, so no busy state is left set.
        if (travelManager == null || travelParams == null) return;
        taskStart.setValue(true);
        travelManager.loadTravelFromServer(travelParams.getSiteId(), new TravelManager.OnLoadTravelsFromServer() {
            @Override
            public void OnLoadItems(String jsonResponse) {
                // A null response is posted as an empty string, so travelLoadData observers get a
                // String from this path.
                if (jsonResponse == null) jsonResponse = "";
                if (!isLoadTrack) taskStart.setValue(false);
                travelLoadData.setValue(jsonResponse);

            }
        });
    }

    public void loadTrack(final ArrayList<TravelManager.Travel> travels, TravelManager travelManager) {
        // Null arguments or an empty list return before the busy flag is raised or any task is
        // created.
        if (travelManager == null || travels == null || travels.size() == 0) return;
        taskStart.setValue(true);
        new TravelManager.LoadTrackTask(getApplication().getApplicationContext(), travels, travelManager,
                new TravelManager.OnLoadTrackListener() {
                    @Override
                    public void onLoadCompete(ArrayList<TravelManager.Travel> failedTrack) {
                        // Posts the travels the task reports as failed, then clears the busy flag.
                        trackData.setValue(failedTrack);
                        taskStart.setValue(false);
                    }

                    @Override
                    public void onProgressUpdate(int percent, int count) {

                    }
                }, true).execute();
    }

    public void addTravel(final TravelManager travelManager, TravelManager.Travel newTravel,
                          final boolean isGo2Travel, final boolean isEdit) {
        if (travelManager == null || newTravel == null) return;
        // With isGo2Travel the busy flag is not raised, but the listener still clears it when the
        // result arrives.
        if (!isGo2Travel) taskStart.setValue(true);
        // The listener is registered before the add or update call, so it is in place when
        // TravelManager reports the result.
        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
            @Override
            public void OnAddItem(int result, HashMap<String, String> map) {
                addTravelResult.setValue(new AddTravelResult(result, map));
                taskStart.setValue(false);
            }
        });
        if (!isEdit) {
            // Only new travels are stamped with the current time; the edit path leaves created
            // untouched here.
            newTravel.setCreated(System.currentTimeMillis());
            travelManager.addTravel(newTravel);
        } else {
            travelManager.updateTravel(newTravel);
        }

    }
    /**
     * Pairs TravelManager's result code with its string map so both travel in one LiveData value.
     */
    public static class AddTravelResult{
        public int resultCode;
        public HashMap<String,String> map;

        public AddTravelResult(int resultCode, HashMap<String, String> map) {
            this.resultCode = resultCode;
            this.map = map;
        }
    }


}
