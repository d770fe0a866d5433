/*
 * Turns the Rewards array of a JSON response into a list of FuelReward objects, one per array
 * entry in array order. Each known key is copied through a setter only when the entry has that
 * key.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.FuelReward;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelRewardsParser {
	/**
	 * Returns null when the object is null and also when Rewards is missing or JSON null, but an
	 * empty list for an empty Rewards array, so callers must tell these cases apart.
	 */
	public static List<FuelReward> parseRewards(JSONObject object) throws JSONException, IOException {

		if (object != null) {
			List<FuelReward> fuelRewards = new ArrayList<FuelReward>();
			// The isNull test catches a Rewards key holding JSON null, which has() alone accepts
			// and which getJSONArray would then reject with a JSONException.
			if (!object.has("Rewards") || object.isNull("Rewards"))
				return null;
			JSONArray rewardsJSONArray = object.getJSONArray("Rewards");
			for (int rewardCount = 0; rewardCount < rewardsJSONArray.length(); rewardCount++) {
				// Each entry must be a JSON object; any other entry makes getJSONObject throw, and
				// the whole call fails with no partial list returned.
				JSONObject fuelRewardJSONObject = rewardsJSONArray.getJSONObject(rewardCount);
				FuelReward fuelReward = new FuelReward();
				// Keys are copied independently, so an entry with none of them still adds a
				// FuelReward with default fields.
				if (fuelRewardJSONObject.has("LastUpdated"))
					fuelReward.setTitle(fuelRewardJSONObject.getString("LastUpdated"));
				if (fuelRewardJSONObject.has("Name"))
					fuelReward.setDescription(fuelRewardJSONObject.getString("Name"));
				if (fuelRewardJSONObject.has("TotalPoints"))
					fuelReward.setCode(fuelRewardJSONObject.getString("TotalPoints"));
				if (fuelRewardJSONObject.has("TotalPointsLabel"))
					fuelReward.setExpiration(fuelRewardJSONObject.getString("TotalPointsLabel"));
				if (fuelRewardJSONObject.has("Available"))
					fuelReward.setValue(fuelRewardJSONObject.getString("Available"));
				if (fuelRewardJSONObject.has("AvailableLabel"))
					fuelReward.setType(fuelRewardJSONObject.getString("AvailableLabel"));
				if (fuelRewardJSONObject.has("ExpiringThisMonth"))
					fuelReward.setImageUrl(fuelRewardJSONObject.getString("ExpiringThisMonth"));
				if (fuelRewardJSONObject.has("ExpiringThisMonthLabel"))
					fuelReward.setTerms(fuelRewardJSONObject.getString("ExpiringThisMonthLabel"));
				fuelRewards.add(fuelReward);
			}
			return fuelRewards;
		}
		return null;
	}

}
