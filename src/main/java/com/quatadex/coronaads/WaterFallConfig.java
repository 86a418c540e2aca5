/*
 * Tracks progress through an ad waterfall with three stages: a "before" list of network names, a
 * Corona ad step, and an "after" list. A single shared index and three tried flags record where it
 * stands. Every flag setter also sets the index back to zero, so changing a stage restarts
 * counting. loadConfig fills the lists, callers read the current name through the getters and
 * advance with setNetworkIndex, and an index past the end of a list closes that stage.
 */
package com.quatadex.coronaads;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//Contains the waterfall data
class WaterFallConfig {

    protected static WaterFallConfig instance = null;

    /**
     * Static, so all instances share the same lists; loadConfig clears both before refilling them.
     */
    static ArrayList<String> beforeContainer = new ArrayList<String>();
    static ArrayList<String> afterContainer = new ArrayList<String>();

    boolean mBeforeTried = false;
    boolean mAfterTried = false;
    int networkIndex=0;
    boolean mCoronaAdTried = false;

    public static WaterFallConfig getInstance() {
        if (instance == null) {
            instance = new WaterFallConfig();
        }
        return instance;
    }

    /**
     * A missing "before" or "after" key leaves that list empty. Only the before flag is reopened
     * here, and only when parsing succeeds; after an exception the lists keep the elements added
     * so far.
     */
    public void loadConfig(JSONObject waterfallObject){


        beforeContainer.clear();
        afterContainer.clear();

        try {
            JSONArray beforeArray = waterfallObject.optJSONArray("before");
            JSONArray afterArray = waterfallObject.optJSONArray("after");

            if(beforeArray != null)
            for(int i=0;i<beforeArray.length();i++)
            {

                beforeContainer.add(i,beforeArray.getString(i) );
            }

            if(afterArray != null)
            for(int i=0;i<afterArray.length();i++)
            {
                afterContainer.add(i,afterArray.getString(i) );
            }


            setIsBeforeTried(false);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each flag setter also zeroes the index, so afterwards the waterfall begins again at the
     * first before network with all stages open.
     */
    public void resetWaterfall(){
        setNetworkIndex(0);
        setIsBeforeTried(false);
        setIsAfterTried(false);
        setCoronaAdTried(false);
    }

    public void setIsBeforeTried(boolean isTried){
        mBeforeTried = isTried;
        networkIndex = 0;
    }

    public boolean getIsBeforeTried(){
        return mBeforeTried;
    }

    public void setCoronaAdTried(boolean isTried){
        mCoronaAdTried = isTried;
        networkIndex = 0;
    }

    public boolean getCoronaAdTried(){
        return mCoronaAdTried;
    }

    public void setIsAfterTried(boolean isTried){
        mAfterTried = isTried;
        networkIndex = 0;
    }

    public boolean getIsAfterTried(){
        return mAfterTried;
    }

    /**
     * On an empty before list this call also marks that stage tried, so checking the size is
     * enough to skip the stage.
     */
    public int getBeforeWaterfallSize(){

        if(beforeContainer.size()>0)
        {
            return beforeContainer.size();
        }

        else{
            setIsBeforeTried(true);
            return 0;
        }
    }

    /**
     * Like getBeforeWaterfallSize, an empty after list is marked tried as a side effect.
     */
    public int getAfterWaterfallSize(){
        if(afterContainer.size()>0)
        {
            return afterContainer.size();
        }

        else{
            setIsAfterTried(true);
            return 0;
        }
    }

    /**
     * In the before stage, an index past the end closes that stage and reopens the Corona and
     * after stages. The after list is stepped only once the before and Corona stages are done, and
     * an index past its end closes it. Any other state ignores the call.
     */
    public void setNetworkIndex(int netIndex){

        // Example: with three before networks, setNetworkIndex(3) sets the before flag, leaves the
        // index at 0 and clears the Corona and after flags. The Corona step must then be marked
        // tried before after networks can be indexed.
        if(!getIsBeforeTried())
        {
            if(netIndex<beforeContainer.size())
            {
                networkIndex=netIndex;
                return;
            }
            else
            {
                setIsBeforeTried(true);
                networkIndex = 0;
                setCoronaAdTried(false);
                setIsAfterTried(false);
                return;
            }
        }

        else if(getIsBeforeTried() && getCoronaAdTried() && (!getIsAfterTried()))
        {
            if(netIndex<afterContainer.size())
            {
                networkIndex=netIndex;
                return;
            }
            else
            {
                setIsAfterTried(true);
                networkIndex = 0;
            }
        }
    }

    public int getNetworkIndex(){
        return networkIndex;
    }

    public String  getBeforeWaterFallSDKString(){

        // A negative or too-large index resets the index to zero, closes the before stage and
        // returns an empty string in place of a network name.
        if(networkIndex >=0 && networkIndex < beforeContainer.size())
        {
            return beforeContainer.get(networkIndex);
        }
        else{
            networkIndex = 0;
            setIsBeforeTried(true);
            return "";
        }
    }

    public String  getAfterWaterFallSDKString(){
        // Mirrors getBeforeWaterFallSDKString for the after list and closes that stage when the
        // index is out of range.
        if(networkIndex >=0 && networkIndex < afterContainer.size())
        {
            return afterContainer.get(networkIndex);
        }
        else{
            networkIndex = 0;
            setIsAfterTried(true);
            return "";
        }
    }
}
