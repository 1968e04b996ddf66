package com.privenex.rapidos.managedGestures;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;

import com.privenex.rapidos.App;
import com.privenex.rapidos.db.GestureEntity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads every stored gesture, wrapped as a GestureEntry, in the order given by their weights. The
 * last result is cached and delivered again when the loader restarts.
 */
public class ManagedGesturesLoader extends AsyncTaskLoader<List> {

   // We hold a reference to the Loader's data here.
   private List mEntries;
   private static final String TAG = ManagedGesturesLoader.class.getSimpleName();

   public ManagedGesturesLoader(Context ctx) {
      // Loaders may be used across multiple Activitys (assuming they aren't
      // bound to the LoaderManager), so NEVER hold a reference to the context
      // directly.
      // Doing so will cause you to leak an entire Activity's context.
      // The superclass constructor will store a reference to the Application
      // Context instead, and can be retrieved with a call to getContext().
      super(ctx);
   }

   // Observer that forces a reload when content changes.
   private Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

   // This is where the bulk of our work is done.  This function
   // is called in a background thread and should generate a
   // new set of data to be published by the loader.
   public List loadInBackground() {

      // An empty database gives an empty list, not null. Once that is cached, onStartLoading will
      // not reload it unless content has changed.
      List<GestureEntry> entries = new ArrayList<>();
      
      // The fragment maps row positions straight onto this order when it saves reorders, so the
      // order must follow the weights.
      List<GestureEntity> gestures = App.getGestureDB().getAllWeighted();
      
      for ( GestureEntity g : gestures){
         entries.add(new GestureEntry(g));
      }

      return entries;
   }

   // Called when there is new data to deliver to the client.  The
   // superclass will deliver it to the registered listener
   // (i.e. the LoaderManager), which will forward the results to the
   // client through a call to onLoadFinished.
   @Override
   public void deliverResult(List entries) {
      if (isReset() && entries != null) {
         // An async query came in while the loader is reset. We
         // don't need the result.
         releaseResources(entries);
         return;
      }

      // We hold a reference to the Loader's data here.
      List oldEntries = mEntries;
      mEntries = entries;

      if (isStarted()) {
         // If the Loader is in a started state, deliver the results to the
         // client. The superclass method does this for us.
         super.deliverResult(entries);
      }

      // Invalidate the old data as we don't need it any more.
      if (oldEntries != null && oldEntries != entries) {
         releaseResources(oldEntries);
      }
   }

   // Handles a request to start the Loader.
   @Override
   protected void onStartLoading() {
      if (mEntries != null) {
         // If we currently have a result available, deliver it immediately.
         deliverResult(mEntries);
      }

      if (takeContentChanged() || mEntries == null) {
         // If the data has changed since the last time it was loaded
         // or is not currently available, start a load.
         forceLoad();
      }
   }

   // Handles a request to stop the Loader.
   @Override
   protected void onStopLoading() {
      // Attempt to cancel the current load task if possible.
      cancelLoad();
   }

   // Handles a request to cancel a load.
   @Override
   public void onCanceled(List entries) {
      super.onCanceled(entries);

      // At this point we can release the resources associated with 'entries'
      // if needed.
      releaseResources(entries);
   }

   // Handles a request to completely reset the Loader.
   @Override
   protected void onReset() {
      // Ensure the loader is stopped
      onStopLoading();

      // At this point we can release the resources associated with 'mEntries'
      // if needed.
      if (mEntries != null) {
         releaseResources(mEntries);
         mEntries = null;
      }
   }

   @Override
   public void forceLoad() {
      super.forceLoad();
   }

   private void releaseResources(List entries){
   }


   

   /** Perform alphabetical comparison of gesture entry objects. */
   private static final Comparator<GestureEntry> ALPHA_COMPARATOR = new Comparator<GestureEntry>() {
      // The collator follows the default locale at the time it is built, so titles compare by
      // locale rules and not by raw character codes.
      private final Collator sCollator = Collator.getInstance();
      @Override
      public int compare(GestureEntry lhs, GestureEntry rhs) {
         return sCollator.compare(lhs.getEntity().getTitle(), rhs.getEntity().getTitle());
      }
   };
}
