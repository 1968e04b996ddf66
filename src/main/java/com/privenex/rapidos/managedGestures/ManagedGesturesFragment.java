/*
 * Shows the stored gestures in a list and keeps the gesture database, and the running gesture
 * library, in step with what the user does on screen. An AsyncTaskLoader fills the adapter on each
 * resume, and the same list goes to the drag listener so a drag can be turned into a new weight
 * for the moved row. Swipes and the context menu's remove both end in the dismiss callback, which
 * deletes the gesture from the database and the adapter. Creating, editing and drawing open other
 * fragments through sticky EventBus events and MainActivity.loadFragment. A drawn result comes
 * back as a GestureCreatedEvent while the fragment is registered, between onResume and onPause.
 */
package com.privenex.rapidos.managedGestures;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.edit.DrawGestureFragment;
import com.privenex.rapidos.edit.EditGestureFragment;
import com.privenex.rapidos.events.CreateGestureEvent;
import com.privenex.rapidos.events.GestureCreatedEvent;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.GestureParser;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.pro.ProHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class ManagedGesturesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List> {
    public static String TAG = ManagedGesturesFragment.class.getSimpleName();
    /**
     * Row-tap modes: under ACTION_DELETE a tap toggles the row's selection, under ACTION_NONE it
     * opens the editor for that gesture.
     */
    private static int ACTION_NONE = 0;
    private static int ACTION_DELETE = 1;

    /**
     * Application context taken in onCreate, so it outlives the fragment's activity; used for RTL
     * fixes, the title and the enable check.
     */
    Context mContext;
    private ManagedGesturesAdapter mAdapter;
    private Handler mUiHandler;
    private DynamicListView mListView;
    private int mActiveAction = ACTION_NONE;
    /**
     * Shared with MyOnDismissCallback, which must drop dismissed rows from this listener's list as
     * well as from the adapter.
     */
    MyOnItemMovedListener mOnItemMovedListener;
    FloatingActionButton mFab;
    /**
     * Lives in the activity's layout, not this fragment's, and is shown only while this fragment
     * is resumed.
     */
    SwitchCompat mStartBtn;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity().getApplicationContext();
        mUiHandler = new Handler();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_managed_gestures, container, false);

        initView(rootView);
        ViewHelper.fixViewGroupRtl(mContext,rootView);

        return rootView;
    }

    private void initView(View rootView) {
        mListView = (DynamicListView) rootView.findViewById(R.id.gesturesList);

        mAdapter = new ManagedGesturesAdapter(getActivity());
        mOnItemMovedListener = new MyOnItemMovedListener(mAdapter);
        // Order of wrapping matters: the timed undo adapter holds a swiped row back for its undo
        // window before MyOnDismissCallback deletes it, and the alpha adapter is outermost so the
        // rows fade in.
        TimedUndoAdapter adapter = new TimedUndoAdapter(mAdapter, getActivity(), new MyOnDismissCallback(mAdapter, mOnItemMovedListener));

        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter) ;
        animAdapter.setAbsListView(mListView);

        // The first rows start fading in 300 ms after the list is shown.
        animAdapter.getViewAnimator().setInitialDelayMillis(300);

        mListView.setAdapter(animAdapter);
        mListView.enableDragAndDrop();
        // Drags start only from a row's icon view, so touches elsewhere on a row are left for
        // clicks, long presses and swipes.
        mListView.setDraggableManager(new TouchViewDraggableManager(R.id.iv_gestureIcon));
        mListView.setOnItemMovedListener(mOnItemMovedListener);
        mListView.enableSimpleSwipeUndo();

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);

        // FAB
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mFab.attachToListView(mListView, null, null);

        setupListeners();

        mStartBtn = (SwitchCompat)getActivity().findViewById(R.id.sc_start);
    }

    /**
     * Turns an on-screen drag into a database weight for the moved gesture, using the loaded list
     * as it stood before the move to find the row whose weight it should take.
     */
    private static class MyOnItemMovedListener implements OnItemMovedListener {

        private final ArrayAdapter mAdapter;
        private List mData;

        MyOnItemMovedListener(ArrayAdapter adapter) {
            mAdapter = adapter;
        }

        public void onDataLoaded(List data) {
            mData = data;
        }

        @Override
        public void onItemMoved(int originalPosition, int newPosition) {
            // Example with 5 rows: moving 1 to 4 hits the last row, so the moved gesture takes row
            // 4's weight plus 1. Moving 1 to 3 looks one further down, at row 4, and takes its
            // weight. Moving 3 to 1 takes row 1's weight with no offset.
            int weightOffset = 0;
            if (newPosition == (mAdapter.getCount() - 1)) weightOffset = 1;
            else if (newPosition > originalPosition) {
                newPosition += 1;
                weightOffset = 0;
            }

            // change happens on screen. Needs to be mirrored in database
            if (mData != null) {
                // Both rows are read from mData before it is overwritten below, so the indexes
                // refer to the order before the move.
                GestureEntity movedGesture = ((GestureEntry) mData.get(originalPosition)).getEntity();
                GestureEntity otherGesture = ((GestureEntry) mData.get(newPosition)).getEntity();

                // Overwrites mData in place with the adapter's new order; Collections.copy throws
                // if mData is shorter than the adapter's items.
                Collections.copy(mData, mAdapter.getItems());

                // The weight is read fresh from the database rather than from the loaded entity.
                int weight = App.getGestureDB().getOne(otherGesture.getId()).getWeight();
                if (weightOffset != 0) weight += weightOffset;
                App.getGestureDB().updateWeight(movedGesture.getId(), weight);
            }
        }
    }

    private static class MyOnDismissCallback implements OnDismissCallback {
        private ArrayAdapter mAdapter;
        private MyOnItemMovedListener mOnItemMovedListener;

        MyOnDismissCallback(ArrayAdapter adapter, MyOnItemMovedListener onItemMovedListener) {
            mAdapter = adapter;
            mOnItemMovedListener = onItemMovedListener;
        }

        @Override
        public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
            LogHelper.log("onDismiss");
            try {
                mAdapter.getItems();

                // Positions come highest first, so removing one never shifts the index of a later
                // one.
                for (int position : reverseSortedPositions) {
                    LogHelper.log("remove pos  : " + position);
                    // Skips positions that no longer exist in the adapter.
                    if (mAdapter.getCount() > position) {
                        GestureEntry entry = (GestureEntry) mAdapter.getItem(position);
                        App.getGestureDB().delete(entry.getEntity());
                        mAdapter.remove(position);
                        // the move listener indexes its own list, so it loses the row too
                        mOnItemMovedListener.mData.remove(entry);
                        // if it is running, let's remove it
                        if (App.getServerManager().isStarted()) {
                            // The library keys gestures by the entity id as a string, the same key
                            // onEvent uses when updating.
                            GestureLibrary.i().removeGesture("" + entry.getEntity().getId());
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    public void onEvent(GestureCreatedEvent event) {
        // Removed at once so the sticky event is not delivered again at the next registerSticky in
        // onResume.
        EventBus.getDefault().removeStickyEvent(event);
        StrokeGesture g = event.getStrokeGesture();
        // A drawing with no strokes leaves the stored gesture unchanged.
        if (g.getStrokeCount() > 0) {
            GestureEntity dbGesture = App.getGestureDB().getOne(event.getId());
            if (dbGesture != null) {
                String unparsedGesture = GestureParser.unparseGesture(g);
                dbGesture.setStrokeGesture(unparsedGesture);
                App.getGestureDB().update(dbGesture);
                // The in-memory library is only updated when checkForOperation accepts the
                // gesture; the database update above happens either way.
                if (GestureLibrary.i().checkForOperation(g)) {
                    GestureLibrary.i().updateGesture("" + dbGesture.getId(), g);
                }
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        getActivity().setTitle(ProHelper.getAppTitle(mContext));
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");
        // Sticky registration also delivers a GestureCreatedEvent posted while this fragment was
        // paused.
        EventBus.getDefault().registerSticky(this);
        mStartBtn.setVisibility(View.VISIBLE);

        // load gestures content
        getLoaderManager().initLoader(1, null, this);
        // initLoader alone would hand back cached data; forcing a load rereads the database on
        // each resume so edits made elsewhere appear.
        Loader loader = getLoaderManager().getLoader(1);
        loader.forceLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mStartBtn.setVisibility(View.GONE);
        // Destroying the loader lets the next resume start from a fresh one.
        getLoaderManager().destroyLoader(1);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.gesture_item_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =  (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The row index is taken from the list adapter's context-menu info.
        int position = info.position;
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.action_toggleEnable:
                toggleEnableGesture(position);
                break;
            case R.id.action_remove:
                deleteGesture(position);
                break;
            case R.id.action_draw:
                drawGesture(position);
                break;
            default:
                // Returning false lets other handlers process menu items this fragment does not
                // know.
                handled = false;
                break;
        }
        return handled;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    private void toggleEnableGesture(int pos){
        // Guards against a position past the end of the adapter, for example after the list was
        // reloaded.
        if (  mAdapter.getCount() > pos ){
            GestureEntry gesture = mAdapter.getItem(pos) ;
            boolean enable = gesture.getEntity().getEnabled();
            // disabling is always allowed, enabling must pass the check
            if(enable || EditGestureFragment.checkForEnable(mContext, gesture.getStrokeGesture(), gesture.getAction(), true)){
                gesture.getEntity().setEnabled(!enable);
                App.getGestureDB().update(gesture.getEntity());
                // The list is reloaded from the database so the row shows its new enabled state.
                Loader loader = getLoaderManager().getLoader(1);
                loader.forceLoad();
            }
        }
    }

    private void deleteGesture(int pos){
        // Goes through the list's dismiss path, so the database delete happens in
        // MyOnDismissCallback, just as after a swipe.
        mListView.dismiss(pos);
    }

    private void drawGesture(int pos){
        if (  mAdapter.getCount() > pos ) {
            GestureEntry gesture = mAdapter.getItem(pos);
            CreateGestureEvent event = new CreateGestureEvent(DrawGestureFragment.MODE_EDIT, gesture.getEntity().getId(), gesture.getStrokeGesture());
            // Posted sticky so the drawing fragment receives the gesture id and strokes once it
            // registers, after this fragment is replaced.
            EventBus.getDefault().postSticky(event);

            ((MainActivity)getActivity()).loadFragment(MainActivity.FRAGMENT_CREATE_GESTURE, null, true);
        }
    }
    private void setupListeners(){
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An event built with no arguments starts a new gesture rather than editing an
                // existing one.
                EventBus.getDefault().postSticky(new CreateGestureEvent());
                ((MainActivity)getActivity()).loadFragment(MainActivity.FRAGMENT_CREATE_GESTURE, null, true);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView adapter, View view, int pos,long id){

                GestureEntry gesture = mAdapter.getItem(pos);
                // In delete mode only the selection flag changes, and the adapter is told to
                // redraw.
                if (mActiveAction == ACTION_DELETE ) {
                    gesture.setSelected(!gesture.getSelected());
                    mAdapter.notifyDataSetChanged();

                } else if (mActiveAction == ACTION_NONE ) {
                    Bundle data = new Bundle();
                    data.putInt(EditGestureFragment.ARG_GESTURE_ID, gesture.getEntity().getId());
                    ((MainActivity)getActivity()).loadFragment(MainActivity.FRAGMENT_EDIT_GESTURE, data, true);
                }
            }
        });
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        LogHelper.log("onCreateLoader");
        // The loader id is ignored; this fragment only uses id 1.
        return new ManagedGesturesLoader(getActivity());
    }

    public void onLoadFinished(Loader loader, List data) {
        // The same list goes to the adapter and the drag listener, so both index the same rows.
        mAdapter.setData(data);
        mOnItemMovedListener.onDataLoaded(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clearing the adapter drops rows that belong to a loader that is gone.
        mAdapter.setData(null);
    }


}
