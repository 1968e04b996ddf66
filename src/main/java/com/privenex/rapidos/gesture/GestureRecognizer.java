/*
 * Turns a drawn gesture into at most one action. The library's matched id is looked up in the
 * gesture database, and only an existing, enabled entry yields a Result, whose action gets that
 * entry's saved parameters applied.
 */
package com.privenex.rapidos.gesture;

import com.privenex.rapidos.App;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GestureRecognizer {
	public static String TAG = GestureRecognizer.class.getSimpleName();
	

	public List<Result> recognize(StrokeGesture strokeGesture){
		LogHelper.log("recognize");


		List<GestureRecognizer.Result> predictions = new ArrayList();

		int id = GestureLibrary.i().recognize(strokeGesture);
		// An id of 0 means the library found no match within its threshold, so the list stays
		// empty.
		if (0 != id) {
			GestureEntity gstEntity = App.getGestureDB().getOne(id);
			if (gstEntity != null ) {
				LogHelper.log("result action : "+ gstEntity.getActionId());
				if (gstEntity.getEnabled() == true) {
					Action action = App.getActionManager().getAction(
							gstEntity.getActionId());
					action.paramsFromString(gstEntity.getActionParams());
					predictions.add(new GestureRecognizer.Result(action));
				}
			}
		}
	
		return predictions;
	}
	
	public static class Result
	{
		private Action mAction;

		public Result(Action action) 
		{
			mAction = action;
		}

		public Action action() {
			return mAction;
		}
	}
	
}
