/*
 * Edits the definition of one layer attribute: its name, a type picked from a fixed dropdown, a
 * length, and a list of allowed values, the last two enabled only for the STRING type. Existing
 * data can arrive as an AttributeData under ATTRIBUTE_VALUES_KEY in the arguments and is loaded
 * into the fields in onCreateView. The values button opens an AttributeDictionaryDialog seeded
 * with the current list, and that dialog reports back through onAttributeValuesChange. The length
 * field is range-checked as it is typed. Save runs validateInputs and then builds a new
 * AttributeData for the OnAttributeChangeListener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;

public class AttributeEditorDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AttributeDictionaryDialog.OnAttributeValuesChangeListener {

    /**
     * Gets the result on save; when it is unset, save still validates and dismisses.
     */
    private OnAttributeChangeListener mOnAttributeChangeListener;

    private EditText mAttributeName;

    private InstantAutoComplete mLayerVectorAttributeType;

    private LayerVectorAttributeTypeAdapter mLayerVectorAttributeTypeAdapter;

    private EditText mAttributeLength;

    /**
     * Arguments key for a Serializable AttributeData that pre-fills the form.
     */
    public static final String ATTRIBUTE_VALUES_KEY = "attributeValuesKey";

    private Button mAttributeValues;

    /**
     * Allowed values; null until loaded from the arguments or returned by the dictionary dialog,
     * and passed on with the result as is, whatever the type.
     */
    private List<String> mAttributeValuesList;

    /**
     * The chosen type; set by a dropdown pick or by loaded data, then replaced in validateInputs
     * by the match for the typed text, which is null when nothing matches.
     */
    private LayerVectorAttributeTypeData mSelectedLayerVectorAttributeType;

    public AttributeEditorDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_attribute_editor, container, false);

        mAttributeName = (EditText) view.findViewById(R.id.layer_editor_attribute_name);

        // The order here fixes the adapter positions that onItemClick maps back to types; labels
        // are fetched with getText so they stay CharSequence, as the data class stores them.
        List<LayerVectorAttributeTypeData> attrTypes = new ArrayList<>();
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING,
                getText(R.string.layer_editor_attribute_type_string)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.INTEGER,
                getText(R.string.layer_editor_attribute_type_integer)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DOUBLE,
                getText(R.string.layer_editor_attribute_type_double)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.PHOTO,
                getText(R.string.layer_editor_attribute_type_photo)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.MOVIE,
                getText(R.string.layer_editor_attribute_type_movie)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.RECORD,
                getText(R.string.layer_editor_attribute_type_record)));


        mLayerVectorAttributeTypeAdapter = new LayerVectorAttributeTypeAdapter(inflater);
        mLayerVectorAttributeTypeAdapter.setAttrTypes(attrTypes);

        mLayerVectorAttributeType = (InstantAutoComplete) view.findViewById(R.id.layer_editor_attribute_type);
        mLayerVectorAttributeType.setAdapter(mLayerVectorAttributeTypeAdapter);
        mLayerVectorAttributeType.setOnItemClickListener(this);

        mAttributeLength = (EditText) view.findViewById(R.id.layer_editor_attribute_length);
        // Added before the arguments are loaded, so setting the length text below fires the
        // watcher while getView still returns null; the watcher returns early in that case.
        mAttributeLength.addTextChangedListener(attributeLengthWatcher);

        mAttributeValues = (Button) view.findViewById(R.id.layer_editor_attribute_values);
        mAttributeValues.setOnClickListener(this);

        // cancel/save buttons
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);

        getDialog().setTitle(R.string.layer_editor_attribute_dialog_title);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ATTRIBUTE_VALUES_KEY)) {
            // The cast assumes the Bundle holds an AttributeData under this key.
            AttributeData attributeData = (AttributeData) bundle.getSerializable(ATTRIBUTE_VALUES_KEY);
            if (attributeData != null) {
                loadAttributeValues(attributeData);
            }
        }

        return view;
    }

    private void loadAttributeValues(AttributeData attributeData) {
        mAttributeName.setText(attributeData.name);

        // Shows the stored label; validateInputs later matches on this text, not on the stored
        // object.
        mLayerVectorAttributeType.setText(attributeData.type.name);
        mSelectedLayerVectorAttributeType = attributeData.type;

        // A loaded length of 0, as saved for non-STRING types, shows as "0".
        mAttributeLength.setText(String.valueOf(attributeData.length));

        if (attributeData.values != null) {
            // Copied so edits made here leave the caller's AttributeData list untouched.
            mAttributeValuesList = new ArrayList<>(attributeData.values);
        }

        // Needs mSelectedLayerVectorAttributeType to be non-null, so loaded data must carry a
        // type.
        refreshEditState();
    }

    @Override
    public void onClick(View v) {
        // attribute values button
        if (v.getId() == R.id.layer_editor_attribute_values) {
            AttributeDictionaryDialog attributeDictionaryDialog = new AttributeDictionaryDialog();
            if (mAttributeValuesList != null) {
                // The dictionary dialog copies this list, so changes come back only through
                // onAttributeValuesChange when it is saved there.
                attributeDictionaryDialog.setDictionaryList(mAttributeValuesList);
            }
            attributeDictionaryDialog.setOnAttributeValuesChangeListener(this);
            attributeDictionaryDialog.show(getFragmentManager(), AttributeDictionaryDialog.class.getSimpleName());

        // cancel button
        } else if (v.getId() == R.id.cancel) {
            dismiss();

            // save button
        } else if (v.getId() == R.id.save && validateInputs()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
            if (mOnAttributeChangeListener != null) {
                // Length is read only for STRING and every other type saves 0, whatever the
                // disabled field holds; validateInputs has just ensured a type was matched and
                // that a STRING length is neither empty nor 0.
                int length = 0;
                LayerVectorAttributeType layerVectorAttributeType = mSelectedLayerVectorAttributeType.layerVectorAttributeType;
                if (LayerVectorAttributeType.STRING == layerVectorAttributeType) {
                    length = Integer.valueOf(mAttributeLength.getText().toString());
                }
                AttributeData attributeData = new AttributeData(mAttributeName.getText().toString(),
                        mSelectedLayerVectorAttributeType, length, mAttributeValuesList);
                mOnAttributeChangeListener.onAttributeChange(attributeData);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the list built in onCreateView, e.g. position 0 is STRING.
        mSelectedLayerVectorAttributeType = mLayerVectorAttributeTypeAdapter.getLayerVectorAttributeTypeData(position);

        refreshEditState();
    }

    private void refreshEditState() {
        // Length and values apply only to STRING; for other types both controls are disabled but
        // keep their content.
        if (LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType) {
            mAttributeLength.setEnabled(true);
            mAttributeValues.setEnabled(true);
        } else {
            mAttributeLength.setEnabled(false);
            mAttributeValues.setEnabled(false);
        }
    }

    @Override
    public void onAttributeValuesChange(List<String> dictionaryList) {
        // The dictionary dialog's own list: a copy of the one passed in, or a new one.
        mAttributeValuesList = dictionaryList;
    }

    /**
     * Returns true when no field error was set; each check sets or clears its own field's error,
     * so errors from an earlier attempt disappear once they are fixed.
     */
    private boolean validateInputs() {
        boolean hasError = false;
        if (mAttributeName.getText().toString().isEmpty()) {
            mAttributeName.setError(getString(R.string.empty_value_error));
            hasError = true;
        } else {
            mAttributeName.setError(null);
        }

        // A typed type counts as picked when it is one of the listed names.
        mSelectedLayerVectorAttributeType = mLayerVectorAttributeTypeAdapter.getLayerVectorAttributeTypeData(
                mLayerVectorAttributeType.getText().toString());
        // Null when the text matches no label even ignoring case; text that differs from a label
        // only in case still selects that type.
        if (mSelectedLayerVectorAttributeType == null) {
            mLayerVectorAttributeType.setError(getString(R.string.empty_value_error));
            hasError = true;
        } else {
            mLayerVectorAttributeType.setError(null);
        }

        // An empty length is an error only for STRING; for other types any error is cleared.
        if (mAttributeLength.getText().toString().isEmpty() &&
                mSelectedLayerVectorAttributeType != null && LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType) {
            mAttributeLength.setError(getString(R.string.empty_value_error));
            hasError = true;
        } else {
            mAttributeLength.setError(null);
        }

        // Runs after the clear above, so its message wins; text such as "0" or "00" parses to 0
        // and is refused, and it needs non-empty text, so it never overlaps the empty-length
        // error.
        if (mSelectedLayerVectorAttributeType != null && !mAttributeLength.getText().toString().isEmpty() &&
                Integer.valueOf(mAttributeLength.getText().toString()) == 0 &&
                LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType) {
            mAttributeLength.setError(getString(R.string.layer_editor_attribute_length_error_zero));
            hasError = true;
        }

        return !hasError;
    }

    /**
     * Holds the length under a limit read from the attribute_max_length resource and disables save
     * while the limit is exceeded.
     */
    private TextWatcher  attributeLengthWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            View rootView = getView();
            // No view exists yet while onCreateView is still running, e.g. when
            // loadAttributeValues sets the text.
            if (rootView == null) {
                return;
            }

            String value = s.toString();
            // An empty field is allowed here; validateInputs decides whether a STRING needs a
            // length.
            if (StringUtils.isNullOrEmpty(value)) {
                mAttributeLength.setError(null);
                rootView.findViewById(R.id.save).setEnabled(true);

                return;
            }

            // The limit is a string resource, parsed as an int on each change.
            int maxLength = Integer.valueOf(getString(R.string.attribute_max_length));

            int atrrLength = Integer.valueOf(value);
            // E.g. with a limit of 100, typing 150 disables save and shows the message formatted
            // with 100; deleting a digit to leave 15 clears it and enables save again.
            if (atrrLength > maxLength) {
                rootView.findViewById(R.id.save).setEnabled(false);
                String longerError = getString(R.string.layer_editor_attribute_length_too_long);
                mAttributeLength.setError(String.format(Locale.ENGLISH, longerError, maxLength));
                return;
            }
            mAttributeLength.setError(null);
            rootView.findViewById(R.id.save).setEnabled(true);
        }
    };


    /**
     * Feeds the type dropdown from a fixed list; its filter never narrows that list, so every type
     * is offered whatever is typed.
     */
    private class LayerVectorAttributeTypeAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;

        private List<LayerVectorAttributeTypeData> LayerVectorAttributeTypes = null;

        public LayerVectorAttributeTypeAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        public void setAttrTypes(List<LayerVectorAttributeTypeData> LayerVectorAttributeTypes) {
            this.LayerVectorAttributeTypes = LayerVectorAttributeTypes;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return LayerVectorAttributeTypes == null ? 0 : LayerVectorAttributeTypes.size();
        }

        public LayerVectorAttributeTypeData getLayerVectorAttributeTypeData(int position) {
            return LayerVectorAttributeTypes.get(position);
        }

        /**
         * Looks up a type by its label, ignoring case, and returns null when none matches.
         */
        public LayerVectorAttributeTypeData getLayerVectorAttributeTypeData(String name) {
            for (LayerVectorAttributeTypeData attr : LayerVectorAttributeTypes) {
                if (attr.name.toString().equalsIgnoreCase(name)) {
                    return attr;
                }
            }
            return null;
        }

        @Override
        public Object getItem(int position) {
            return LayerVectorAttributeTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayerVectorAttributeTypeViewHolder holder;
            if (convertView == null) {
                holder = new LayerVectorAttributeTypeViewHolder();
                // The root of the dropdown item layout is used directly as the TextView.
                convertView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
                holder.title = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (LayerVectorAttributeTypeViewHolder) convertView.getTag();
            }

            LayerVectorAttributeTypeData attr = getLayerVectorAttributeTypeData(position);
            holder.title.setText(attr.name);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // do nothing
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // just refresh data
                    notifyDataSetChanged();
                }
            };
        }
    }


    private static class LayerVectorAttributeTypeViewHolder {
        public TextView title;
    }

    /**
     * Pairs a type with its display label and is Serializable so it can travel inside
     * AttributeData in a Bundle; toString returns the label, which is the text put into the field
     * when an item is picked.
     */
    public static class LayerVectorAttributeTypeData implements Serializable {
        private static final long serialVersionUID = 1L;

        public LayerVectorAttributeType layerVectorAttributeType;
        public CharSequence name;

        public LayerVectorAttributeTypeData(LayerVectorAttributeType aLayerVectorAttributeType, CharSequence aName) {
            layerVectorAttributeType = aLayerVectorAttributeType;
            name = aName;
        }

        @Override
        public String toString() {
            return name.toString();
        }
    }

    /**
     * Passed through the arguments Bundle under ATTRIBUTE_VALUES_KEY. Name is the field's text,
     * and values may be null.
     */
    public static class AttributeData implements Serializable {
        private static final long serialVersionUID = 8178554062871234259L;

        public CharSequence name;
        public LayerVectorAttributeTypeData type;
        public int length;
        public List<String> values;

        public AttributeData(CharSequence name, LayerVectorAttributeTypeData type, int length, List<String> values) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.values = values;
        }
    }

    /**
     * Receives the AttributeData built on save, a new object rather than the one from the
     * arguments.
     */
    public interface OnAttributeChangeListener {
        void onAttributeChange(AttributeData attributeData);
    }

    public void setOnAttributeChangeListener(
            OnAttributeChangeListener onAttributeChangeListener) {
        this.mOnAttributeChangeListener = onAttributeChangeListener;
    }
}
