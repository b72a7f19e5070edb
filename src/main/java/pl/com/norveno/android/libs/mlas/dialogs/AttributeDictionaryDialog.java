/*
 * Lets the user build a list of distinct, non-empty text entries and hands that list to a listener
 * on save. The dialog keeps one list in mDictionaryList. The add button appends to it through the
 * inner adapter, each row's remove button deletes from it, and the adapter redraws the ListView
 * after each change. setDictionaryList should be called before the dialog is shown so the rows
 * start from the caller's entries. Cancel only dismisses, so the listener sees only lists that go
 * through save.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

public class AttributeDictionaryDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Receives the list on save; when it is unset, save only dismisses.
     */
    private OnAttributeValuesChangeListener mOnAttributeValuesChangeListener;

    private EditText mDictEntryValue;

    private Button mDictEntryAdd;

    private ListView mDictionaryListView;

    /**
     * Reads and edits the outer dialog's mDictionaryList directly rather than keeping its own
     * list, so the duplicate check and the save callback see the same entries the rows show.
     */
    private DictionaryListViewAdapter mDictionaryListViewAdapter;

    /**
     * A copy of the list from setDictionaryList, so the caller's list changes only through save.
     * Null until a list is set or the first entry is added.
     */
    private List<String> mDictionaryList;

    public AttributeDictionaryDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_attribute_dictionary, container, false);

        mDictEntryValue = (EditText) view.findViewById(R.id.attribute_dict_entry_add_value);

        mDictEntryAdd = (Button) view.findViewById(R.id.attribute_dict_entry_add_button);
        mDictEntryAdd.setOnClickListener(this);

        mDictionaryListViewAdapter = new DictionaryListViewAdapter(inflater);

        mDictionaryListView = (ListView) view.findViewById(R.id.simple_list_view);
        mDictionaryListView.setAdapter(mDictionaryListViewAdapter);

        // cancel/save buttons
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);

        getDialog().setTitle(R.string.layer_editor_attribute_dictionary_dialog_title);

        return view;
    }

    @Override
    public void onClick(View v) {
        // add button
        if (v.getId() == R.id.attribute_dict_entry_add_button) {
            // Only zero-length text is refused; text made of spaces is stored as typed.
            if (mDictEntryValue.getText().toString().isEmpty()) {
                mDictEntryValue.setError(getString(R.string.empty_value_error));
            } else if (mDictionaryList != null && mDictionaryList.contains(mDictEntryValue.getText().toString())) {
                mDictEntryValue.setError(getString(R.string.value_exists_error));
            } else {
                mDictionaryListViewAdapter.addDictionaryEntry(mDictEntryValue.getText().toString());
                // Clearing the field and its error readies it for the next entry.
                mDictEntryValue.setText(null);
                mDictEntryValue.setError(null);
            }

            // cancel button
        } else if (v.getId() == R.id.cancel) {
            dismiss();

            // save button
        } else if (v.getId() == R.id.save) {
            // Keeps the soft keyboard hidden in the host activity's window once this dialog is
            // gone.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
            if (mOnAttributeValuesChangeListener != null) {
                // The list handed over is this dialog's own, and it is null when no list was set
                // and nothing was added.
                mOnAttributeValuesChangeListener.onAttributeValuesChange(mDictionaryList);
            }
        }
    }

    /**
     * The argument must not be null, since the ArrayList copy constructor throws on null.
     */
    public void setDictionaryList(List<String> dictionaryList) {
        this.mDictionaryList = new ArrayList<>(dictionaryList);
    }

    public void setOnAttributeValuesChangeListener(OnAttributeValuesChangeListener onAttributeValuesChangeListener) {
        this.mOnAttributeValuesChangeListener = onAttributeValuesChangeListener;
    }

    private class DictionaryListViewAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;

        public DictionaryListViewAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        public void addDictionaryEntry(String dictEntry) {
            // Created lazily so a dialog opened without setDictionaryList can still collect
            // entries.
            if (mDictionaryList == null) {
                mDictionaryList = new ArrayList<>();
            }

            mDictionaryList.add(dictEntry);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows while the list is null, which keeps getItem and getView from reading it.
            return (mDictionaryList != null ? mDictionaryList.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return mDictionaryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are inflated once and then reused; the holder caches the two child views so
                // a recycled row skips findViewById.
                convertView = mInflater.inflate(R.layout.dialog_attribute_dictionary_list_item, null);
                holder.entry = (TextView) convertView.findViewById(R.id.attribute_dict_entry_value);
                holder.remove = (Button) convertView.findViewById(R.id.attribute_dict_entry_remove_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.entry.setText(mDictionaryList.get(position));
            // One listener, this adapter, serves every row's remove button; the row is worked out
            // at click time because a recycled view shows different positions over time.
            holder.remove.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // remove button
            mDictionaryList.remove(mDictionaryListView.getPositionForView((View) v.getParent()));
            notifyDataSetChanged();
        }
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class ViewHolder {
        public TextView entry;
        public Button remove;
    }

    /**
     * Called on save; the list may be null.
     */
    public interface OnAttributeValuesChangeListener {
        void onAttributeValuesChange(List<String> dictionaryList);
    }

}
