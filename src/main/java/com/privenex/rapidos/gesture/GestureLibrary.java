/*
 * Singleton that keeps saved gestures as pdollar point clouds, with one store for single-stroke
 * and one for multi-stroke gestures, and matches drawn gestures against them. load rebuilds both
 * stores from the gesture database and names each cloud after its entity id as text, so recognize
 * can turn the best match's name back into an id. The add, update and remove methods keep the
 * stores in step with later edits. load must run before recognize or getStore, because those two
 * use the stores without checking isLoaded.
 */
package com.privenex.rapidos.gesture;

import com.privenex.rapidos.App;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.vendor.pdollar.PointCloud;
import com.privenex.rapidos.vendor.pdollar.PointCloudLibrary;
import com.privenex.rapidos.vendor.pdollar.PointCloudMatchResult;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class GestureLibrary {
	public static String TAG = GestureLibrary.class.getSimpleName();
	private static GestureLibrary sInstance;
	
	private PointCloudLibrary mUniStrokeStore = null;
	PointCloudLibrary mMultiStrokeStore = null;

	public static synchronized GestureLibrary i() {
		if (sInstance == null) {
			sInstance = new GestureLibrary();
		}
		return sInstance;
	}
	
	public boolean isLoaded() {
		return (mUniStrokeStore != null && mMultiStrokeStore != null);
	}
	
	/**
	 * Any previous stores are dropped before new ones are built, so a reload after database
	 * changes never keeps stale clouds.
	 */
	public void load() {

		release();
		
		mUniStrokeStore = new PointCloudLibrary ();
		mMultiStrokeStore = new PointCloudLibrary ();
		
		populateLibrary();
	}
	
	public void release() {
		if (mUniStrokeStore != null)
		{
			mUniStrokeStore.clear();
			mUniStrokeStore = null;
		}
		if (mMultiStrokeStore != null)
		{
			mMultiStrokeStore.clear();
			mMultiStrokeStore = null;
		}
	}

	public int recognize(StrokeGesture strokeGesture)
	{
		PointCloudMatchResult result = null;
		
		// Maps the sensitivity preference to the largest accepted score: 0 gives 0.5, 50 gives 1.5
		// and 100 gives 2.5, so a higher setting accepts looser matches.
		float threshold = ((App.getGesturePrefHelper().getGestureSensitivity() / 100.0f) * 2.0f) + 0.5f;
		PointCloud inputCloud = GestureUtil.exportToPDollarPoints(strokeGesture, "input");
		
		// Single-stroke input is matched only against single-stroke templates, and any other input
		// only against multi-stroke ones.
		if (strokeGesture.getStrokeCount() == 1)
			result = mUniStrokeStore.recognize(inputCloud, true);
		else
			result = mMultiStrokeStore.recognize(inputCloud, false);			
		
		int matchGestureId = 0;
		
		if (result != null)
		{
			LogHelper.log(TAG, "getScore : " + result.getScore());
			LogHelper.log(TAG, "getName : " + result.getName());
			LogHelper.log(TAG, "threshold : " + threshold);
			
			// A score of -1.0, or one above the threshold, leaves the result at 0, which callers
			// read as no match. Otherwise the cloud's name, an entity id, becomes the return
			// value.
			if (result.getScore() != -1.0 && result.getScore() <= threshold)
				matchGestureId = LangHelper.toInt(result.getName());
			
		} else {
			LogHelper.log(TAG, "result null");
		}
		
		return matchGestureId;		
	}
	
	public PointCloudLibrary getStore(String name) {
		
		PointCloudLibrary matchedStore = null;
		// The single-stroke store is searched first, and null means the name is in neither store.
		if (mUniStrokeStore.getNames().contains(name))
			matchedStore = mUniStrokeStore;
		else if (mMultiStrokeStore.getNames().contains(name))
			matchedStore = mMultiStrokeStore;
		
		return matchedStore;
	}
	
	public void addGesture(String name, StrokeGesture gesture) 
	{
		if (!checkForOperation(gesture)) {
			LogHelper.logx(new Exception("Can't add gesture"));
		} else {		
			
			if ( gesture.getStrokeCount() == 1){
				mUniStrokeStore.addPointCloud(GestureUtil.exportToPDollarPoints(gesture, name));			
			} else {
				mMultiStrokeStore.addPointCloud(GestureUtil.exportToPDollarPoints(gesture, name));
			}
		}
	}
	
	public void updateGesture(String name, StrokeGesture gesture) 
	{
		if (!checkForOperation(gesture)) {
			LogHelper.logx(new Exception("Can't update gesture"));
		}else {			
			
			PointCloudLibrary containingStore = getStore(name);
			
			// Removing before adding lets a gesture whose stroke count changed move to the other
			// store. An unknown name is simply added.
			if (containingStore != null) {
			
				containingStore.removePointCloud(name);		
				addGesture(name, gesture);
			}else {
				addGesture(name, gesture);
			}
		}
	}
	
	public void removeGesture(String name) 
	{
		PointCloudLibrary containingStore = getStore(name);
		
		if (containingStore != null) {
			containingStore.removePointCloud(name);
		}else {
			LogHelper.logx(new Exception("Gesture not found"));
		}		
	}
	
	public boolean checkForOperation(StrokeGesture gesture) {
		return isLoaded() && checkGesture(gesture);
	}
	
	/**
	 * Rejects null input, gestures with no strokes and any gesture that fails StrokeGesture's own
	 * minimum-point check.
	 */
	public boolean checkGesture(StrokeGesture gesture) {
		boolean isValid = true;
		if (gesture == null || gesture.getStrokeCount() == 0
				|| !gesture.checkMinPoints()) {
			isValid = false;
		}

		return isValid;
	}

	private void populateLibrary() 
	{	
		List<GestureEntity> gestures = App.getGestureDB().getAll();
		
		for (GestureEntity gestEnt : gestures) {
			StrokeGesture strokeGesture = GestureParser
					.parseGesture(gestEnt.getStrokeGesture());
			
			// Entities whose gesture has zero strokes end up in neither store.
			if (strokeGesture.getStrokeCount() == 1 ){
				mUniStrokeStore.addPointCloud(GestureUtil.exportToPDollarPoints(strokeGesture, gestEnt.getId() +""));			
			} else if (strokeGesture.getStrokeCount() > 1)  {
				mMultiStrokeStore.addPointCloud(GestureUtil.exportToPDollarPoints(strokeGesture, gestEnt.getId() +""));			
			}
		}
	}
	

}
