/*
 * Runs a caller-supplied Task on a background AsyncTask from inside a headless, retained fragment,
 * and can show a modal progress dialog while it works. The caller sets the Task and Callback and
 * then calls start, which adds the fragment under a tag. onAttach then captures the
 * FragmentManager, and onCreate shows the dialog and launches the Worker with the start params.
 * The Worker calls Task.run off the main thread. Progress goes through Worker.setProgress to
 * Callback.onProgress, and the result goes through onTaskFinished, which removes the fragment and
 * hands the Bundle to the Callback. setTask must be called before start, because the Worker reads
 * mTask when it begins.
 */
package com.privenex.taflib.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

public class WorkerFragment extends Fragment {
    public static String TAG =  WorkerFragment.class.getSimpleName();

    private Task mTask;
    private Callback mCallback;
    private MyProgressDialog mProgressDialog;
    private String mTitle;
    /**
     * Set by start and cleared by stop, so a second start on the same instance is refused until
     * stop runs.
     */
    private boolean mIsRunning = false;
    private Context mContext;
    /**
     * Read in onCreate and stop, so it must be set before start commits the fragment.
     */
    private boolean mEnableProgressUi = true;
    private Worker mWorker;
    /**
     * Captured in onAttach and cleared in onDetach; stop and isProgressDialogShowing both go
     * through it.
     */
    private FragmentManager mFragmentManager;
    private Bundle mParams;
    private String mTag;

    /**
     * Appended to the worker's own tag, so each worker's dialog gets its own tag, e.g. "sync"
     * gives "syncprogressDialog".
     */
    private static String TAG_PROGRESS_DIALOG = "progressDialog";

    public WorkerFragment()
    {
    }

    public void enableProgressUi(boolean enable)
    {
        mEnableProgressUi=enable;
    }

    // Task to perform it interface method
    public interface Task{
        /**
         * Called on the AsyncTask's background thread; the returned Bundle reaches
         * Callback.onTaskFinished, and a thrown exception yields null there.
         */
        public Bundle run(Worker worker, Bundle params);
    }

    // Callback to the caller interface method
    public interface Callback{
        /**
         * Both callbacks arrive on the main thread, through onProgressUpdate and onPostExecute.
         */
        public void onProgress(int progress);
        public void onTaskFinished(Bundle results);
    }


    public void setTask(Task task){
        mTask = task;
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }


    /**
     * Returns false if this instance is already running or if any step throws, and the exception
     * is logged. The commit is asynchronous, so onAttach, onCreate and the task itself start only
     * when the transaction executes.
     */
    public synchronized boolean start(FragmentManager fragmentManager, String tag, Bundle params){
        LogHelper.log(TAG + " start");
        boolean ok=false;
        try {
            if (mIsRunning){
                throw new Exception("Worker is already running");
            }else{
                mTag = tag;
                mParams = params;
                // A fragment already registered under this tag is stopped first, so only one
                // worker per tag stays attached.
                WorkerFragment fragment = (WorkerFragment) fragmentManager.findFragmentByTag(tag);

                if (fragment != null) {
                    LogHelper.log("old instance found");
                    fragment.stop();
                }
                // Added without a container, so the fragment has no view and serves only as a
                // lifecycle holder.
                fragmentManager.beginTransaction().add(this, tag).commit();
                mIsRunning=true;
                ok =true;
            }


        }catch(Exception ex){
            LogHelper.logx(ex);
        }

        return ok;
    }


    /**
     * Always returns true, and exceptions are logged. It removes the fragment, dismisses the
     * dialog if shown and cancels the AsyncTask with interruption.
     */
    public synchronized boolean stop()
    {
        LogHelper.log(TAG + " stop");
        try {
            mFragmentManager.beginTransaction().remove(this).commit();


            if (mEnableProgressUi){
                if (isProgressDialogShowing()){
                    mProgressDialog.dismiss();
                }
            }

            if (mWorker!=null)
                mWorker.cancel(true);
            mWorker=null;
            mIsRunning = false;
        }catch(Exception ex)
        {
            LogHelper.logx(ex);
        }

        return true;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();

        // The retained instance and its Worker survive activity recreation, and onCreate is not
        // called again, so the task is not restarted.
        setRetainInstance(true);

        // Prepares the progress dialog.
        mProgressDialog = new MyProgressDialog();
        // The dialog reads mTitle from this fragment when it builds its view, so the link is set
        // before show.
        mProgressDialog.setFragment(this);

        if (mEnableProgressUi){
            // mFragmentManager is already set here because onAttach runs before onCreate.
            mProgressDialog.show(mFragmentManager, mTag + TAG_PROGRESS_DIALOG);

        }

        // Executes the task in the background.
        mWorker = new Worker();
        mWorker.setFragment(this);
        // doInBackground receives this as params[0].
        mWorker.execute(mParams);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogHelper.log(TAG+" onAttach");
        // Refreshed on every attach, so after recreation it points at the new activity's manager.
        mFragmentManager=activity.getFragmentManager();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG+" onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.log(TAG+" onDetach");
        mFragmentManager=null;
    }


    public boolean isProgressDialogShowing(){

        // Judges visibility by the dialog fragment being registered under its tag, not by the
        // dialog's own state.
        return (mFragmentManager.findFragmentByTag(mTag + TAG_PROGRESS_DIALOG) !=null);
    }


    public void onProgress(int progress)
    {
        if(mCallback!=null)
            mCallback.onProgress(progress);
    }

    public void onTaskFinished(Bundle results) {
        // stop runs only while the fragment is resumed. Otherwise the fragment and dialog stay and
        // mIsRunning stays true.
        if (isResumed()) {
            stop();
        }

        // The Callback gets the results even when stop was skipped; they are null if the Task
        // threw.
        if (mCallback!=null)
            mCallback.onTaskFinished(results);

    }


    /**
     * Static, so its only link to the fragment is mFragment, which is set before execute.
     */
    public static class Worker extends AsyncTask<Bundle, Integer, Bundle> {
        WorkerFragment mFragment;

        void setFragment(WorkerFragment fragment)
        {
            mFragment = fragment;
        }


        protected Bundle doInBackground(Bundle... params) {
            Bundle bundle=null;
            // Perform the task.

            try{
                if (mFragment!=null){
                    // A missing Task throws NullPointerException here, which is caught below, so
                    // the result is null.
                    bundle = mFragment.mTask.run(this, params[0]);

                }
            }catch(Exception ex)
            {
                LogHelper.logx(ex);
            }


            return bundle;
        }


        protected void onProgressUpdate(Integer... progress) {
            if (mFragment!=null){
                mFragment.onProgress(progress[0]);
            }
        }



        protected void onPostExecute(Bundle results) {
            if (mFragment!=null){
                mFragment.onTaskFinished(results);
            }

        }

        /**
         * For the Task: reports progress from the background thread; onProgressUpdate passes it
         * on to the Callback on the main thread.
         */
        public void setProgress(int progress) {
            publishProgress(progress);
        }
    }

    /**
     * Shows an indeterminate spinner next to the worker's title with no dialog title bar, and
     * touches outside it do not close it.
     */
    public static class MyProgressDialog extends DialogFragment {
        WorkerFragment mFragment;
        Context mContext;

        TextView mLabelView;
        ProgressBar mProgressView;

        void setFragment(WorkerFragment fragment)
        {
            mFragment = fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mContext = getActivity().getApplicationContext();

            // Retained like its owner, so the dialog survives rotation together with the running
            // worker.
            setRetainInstance(true);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Works out 7 dp of outer padding and 10 dp between spinner and label in pixels for
            // this screen density.
            int padding = DisplayHelper.dpToPx(mContext, 7);

            int spacing=DisplayHelper.dpToPx(mContext, 10);

            // Must run before the dialog's content is set, which is why it is done while the view
            // is still being created.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


            LinearLayout mainLayout = new LinearLayout(mContext);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.setPadding(padding, padding, padding, padding);


            mProgressView = new ProgressBar(mContext);
            mProgressView.setIndeterminate(true);

            mLabelView = new TextView(mContext);
            mLabelView.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            // Reads the owner's title, so setFragment must have been called before the view is
            // created.
            mLabelView.setText(mFragment.mTitle);


            mainLayout.addView(mProgressView, params);

            params.setMargins(spacing , 0, 0, 0);
            mainLayout.addView(mLabelView, params);


            // Back can still close the dialog; only outside touches are ignored.
            getDialog().setCanceledOnTouchOutside(false);
            return mainLayout;

        }


        @Override
        public void onDestroyView() {
            // Without a dialog, or when not retained, normal teardown is enough.
            if (getDialog() == null || !getRetainInstance()) {
                super.onDestroyView();
                return;
            }

            // Clearing the dismiss message keeps view teardown during recreation from dismissing
            // the retained dialog, so it reappears on the new activity.
            getDialog().setDismissMessage(null);
            super.onDestroyView();
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

        }
    }

}
