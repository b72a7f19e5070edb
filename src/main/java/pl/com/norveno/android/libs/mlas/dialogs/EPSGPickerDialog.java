/*
 * Shows a searchable list of EPSG definitions in a dialog and reports the picked code to the
 * hosting activity. onCreateView inflates the layout, reads an optional alternative file name from
 * the arguments or the saved state, and starts LoadEPSGTask. That task reads definitions from
 * assets off the UI thread and moves recently picked codes to the top. When it finishes, an
 * adapter is attached and the filter field narrows the list on every text change. A click records
 * the code as last picked, passes it as an int to the activity (which onAttach requires to
 * implement OnEPSGPickedHandler) and closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

public class EPSGPickerDialog extends DialogFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Pairs a definition with a flag saying it was one of the recently picked codes; getView uses
     * the flag to tint the row.
     */
    private static class EPSGWithLastPicked {

        private EPSGDefinition epsg;

        private boolean isLastPicked = false;

        public EPSGWithLastPicked(EPSGDefinition epsg, boolean isLastPicked) {
            this.epsg = epsg;
            this.isLastPicked = isLastPicked;
        }

        public EPSGDefinition getEpsg() {
            return epsg;
        }

        public boolean isLastPicked() {
            return isLastPicked;
        }

    }

    /**
     * Keeps an unfiltered copy of the items so that filter can rebuild the visible list from
     * scratch on every call.
     */
    private static class EPSGListAdapter extends ArrayAdapter<EPSGWithLastPicked> {

        private static final int VIEW_RESOURCE_ID = pl.com.norveno.android.libs.mlas.R.layout.dialog_epsg_picker_list_item;

        private List<EPSGWithLastPicked> baseList;

        public EPSGListAdapter(Context context,
                               List<EPSGWithLastPicked> objects) {
            super(context, VIEW_RESOURCE_ID, objects);
            // ArrayAdapter works on the very list passed to super, so clear() in filter would
            // empty it; this copy keeps every item available for later filters.
            this.baseList = new ArrayList<EPSGWithLastPicked>(objects);
        }

        /**
         * Names match case-insensitively anywhere in the text, codes only as a case-sensitive
         * prefix; e.g. "21" keeps code 2180 and any name containing "21". Null or empty input
         * restores the full list in its original order, recent picks first.
         */
        public void filter(String value) {
            clear();
            if (value == null || value.isEmpty()) {
                addAll(baseList);
            } else {
                List<EPSGWithLastPicked> filteredList = new ArrayList<EPSGWithLastPicked>();
                for (EPSGWithLastPicked epsg : baseList) {
                    if (epsg.getEpsg().getName().toLowerCase().contains(
                            value.toLowerCase())
                            || epsg.getEpsg().getCode().startsWith(value)) {
                        filteredList.add(epsg);
                    }
                }
                addAll(filteredList);
            }
        }

        /**
         * Puts definitions whose codes appear in lastPickedCodes first, in that list's order and
         * flagged true, then the rest in file order, flagged false. Matched definitions are
         * removed from epsgs, so the caller's list changes, and a repeated or unknown code adds
         * nothing. The break right after remove is what keeps the for-each loop from hitting a
         * ConcurrentModificationException.
         */
        public static List<EPSGWithLastPicked> prepareListWithLastPicked(
                List<EPSGDefinition> epsgs, List<String> lastPickedCodes) {
            List<EPSGWithLastPicked> result = new ArrayList<EPSGWithLastPicked>(
                    epsgs.size());
            if (lastPickedCodes != null && !lastPickedCodes.isEmpty()) {
                for (String lastPickedCode : lastPickedCodes) {
                    for (EPSGDefinition epsg : epsgs) {
                        if (epsg.getCode().equals(lastPickedCode)) {
                            result.add(new EPSGWithLastPicked(epsg, true));
                            epsgs.remove(epsg);
                            break;
                        }
                    }
                }
            }
            // Example: epsgs [A, B, C] with last picked codes of C then A gives [C*, A*, B], where
            // * marks isLastPicked.
            for (EPSGDefinition epsg : epsgs) {
                result.add(new EPSGWithLastPicked(epsg, false));
            }
            return result;
        }

        /**
         * Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row is
         * first inflated. The cast requires the adapter's context to be an Activity; the load task
         * passes getActivity().
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) getContext())
                        .getLayoutInflater();
                row = inflater.inflate(VIEW_RESOURCE_ID, parent, false);
                holder = new ViewHolder();
                holder.epsgCode = (TextView) row
                        .findViewById(pl.com.norveno.android.libs.mlas.R.id.epsg_code);
                holder.epsgName = (TextView) row
                        .findViewById(pl.com.norveno.android.libs.mlas.R.id.epsg_name);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            EPSGWithLastPicked epsgWithLastPicked = getItem(position);
            EPSGDefinition epsgDefinition = epsgWithLastPicked.getEpsg();
            holder.epsgCode.setText(epsgDefinition.getCode());
            holder.epsgName.setText(epsgDefinition.getName());
            // Both branches set a colour because a recycled row would otherwise keep the highlight
            // of the item it showed before.
            if (epsgWithLastPicked.isLastPicked()) {
                row.setBackgroundColor(getContext().getResources().getColor(pl.com.norveno.android.libs.mlas.R.color.last_picked_item_background));
            } else {
                row.setBackgroundColor(getContext().getResources().getColor(
                        android.R.color.transparent));
            }
            return row;
        }

        private class ViewHolder {

            public TextView epsgCode;

            public TextView epsgName;

        }

    }

    /**
     * Implemented by the host activity; receives the picked code parsed from its string form into
     * an int.
     */
    public interface OnEPSGPickedHandler {

        public void onEPSGPicked(int epsgCode);

    }

    /**
     * Non-static so that it can reach the fragment's views and getActivity().
     */
    private class LoadEPSGTask extends
            AsyncTask<String, Void, List<EPSGWithLastPicked>> {

        @Override
        protected void onPostExecute(final List<EPSGWithLastPicked> epsgs) {
            // The list is null when the activity was already gone at load time; the adapter and
            // filter are then skipped and an empty list is shown.
            if (epsgs != null) {
                final EPSGListAdapter listAdapter = new EPSGListAdapter(
                        getActivity(), epsgs);
                listView.setAdapter(listAdapter);

                // The watcher is attached only once the adapter exists, so text typed while
                // loading filters nothing until the text next changes.
                epsgFilterInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        listAdapter.filter(s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // Runs whether or not the load succeeded, so the progress view is always replaced by
            // the list.
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        }

        @Override
        protected List<EPSGWithLastPicked> doInBackground(String... params) {

            EPSGFileReader fileReader;

            // params[0] is the alternative file name; when it is null the reader's no-argument
            // constructor is used instead.
            if (params.length != 0 && params[0] != null) {
                fileReader = new EPSGFileReader(params[0]);
            } else {
                fileReader = new EPSGFileReader();
            }
            // getActivity() is null once the fragment has been detached; returning null makes
            // onPostExecute skip the adapter.
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            List<EPSGDefinition> epsgs = fileReader.getEPSGDefinitionsFromAssets(activity);

            List<String> lastPickedCodes = EPSGLastChoicePersister.getLastPickedEPSGCodes(activity);

            return EPSGListAdapter.prepareListWithLastPicked(epsgs, lastPickedCodes);

        }

    }

    /**
     * Argument key for the alternative EPSG file name, also used as the key in the saved instance
     * state.
     */
    public static final String ALT_FILE_NAME_PARAM = "epsgFileName";

    private String epsgFileName;

    private ListView listView;

    private EditText epsgFilterInput;

    private OnEPSGPickedHandler mOnEpgsPickedListener;

    private View loadingView;

    private LoadEPSGTask loadTask;

    /**
     * cancel(false) does not interrupt the file read, but a cancelled AsyncTask skips
     * onPostExecute, so the views released here are not touched afterwards.
     */
    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.onDestroyView();
    }

    /**
     * Throws IllegalStateException for any activity that does not implement OnEPSGPickedHandler.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnEpgsPickedListener = (OnEPSGPickedHandler) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString()
                    + " must implement"
                    + OnEPSGPickedHandler.class.getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString(ALT_FILE_NAME_PARAM, epsgFileName);
        super.onSaveInstanceState(out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(pl.com.norveno.android.libs.mlas.R.layout.dialog_epsg_picker, container,
                false);

        Bundle bundle;

        // After recreation the saved state wins, holding the file name written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }

        /* bundle may be null when no arguments were given */
        epsgFileName = bundle == null ? null : bundle.getString(ALT_FILE_NAME_PARAM, null);

        listView = (ListView) view.findViewById(pl.com.norveno.android.libs.mlas.R.id.epsg_list);
        epsgFilterInput = (EditText) view.findViewById(pl.com.norveno.android.libs.mlas.R.id.epsg_input);
        loadingView = view.findViewById(pl.com.norveno.android.libs.mlas.R.id.epsg_loading_progress);

        listView.setOnItemClickListener(this);


        // Every view creation, including after a rotation, starts a fresh load.
        loadTask = new LoadEPSGTask();
        loadTask.execute(new String[] { epsgFileName });

        getDialog().setTitle(pl.com.norveno.android.libs.mlas.R.string.dialog_pick_epsg);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        EPSGWithLastPicked epsg = (EPSGWithLastPicked) parent
                .getItemAtPosition(position);
        // Records the code through EPSGLastChoicePersister, whose stored codes the load task reads
        // to place entries at the top.
        EPSGLastChoicePersister.setLastPickedCode(getActivity(), epsg.getEpsg()
                .getCode());
        if (mOnEpgsPickedListener != null) {
            mOnEpgsPickedListener.onEPSGPicked(Integer.valueOf(epsg.getEpsg().getCode()));
        }
        dismiss();

    }
}
