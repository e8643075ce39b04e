/*
 * Shows a list of boolean preference toggles in a dialog and reports whether any of them changed.
 * newInstance packs the Item list and the title into the arguments. onCreate reads them back and
 * opens the shared preferences file. onCreateDialog builds a ListView: each row tap flips the
 * stored value, and every row redraws from preferences. changedStates tracks per row whether it
 * was tapped an odd number of times, and onDismiss sends the target fragment's ResultListener true
 * if any row was.
 */
package com.callazo.carimbaai;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PrefChooserDialogFragment extends DialogFragment {

    /**
     * The stored values are the source of truth: the adapter reads them on every row draw rather
     * than keeping its own copy.
     */
    private SharedPreferences preferences;
    private String title;
    private ItemAdapter adapter;
    /**
     * Holds one flag per option at the same index as the adapter's rows; a flag is true after an
     * odd number of taps on that row in this fragment instance.
     */
    private boolean[] changedStates;

    public static PrefChooserDialogFragment newInstance(List<Item> options, String title) {
        PrefChooserDialogFragment fragment = new PrefChooserDialogFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because Bundle stores parcelable lists only as
        // ArrayList; Item implements Parcelable for this.
        args.putParcelableArrayList("choicedialogfragments:options", new ArrayList<>(options));
        args.putString("choicedialogfragments:title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ArrayList<Item> options = args.getParcelableArrayList("choicedialogfragments:options");
        title = args.getString("choicedialogfragments:title");
        // Taps write straight into this private preferences file, so the changes persist even if
        // the dialog is never confirmed.
        preferences = getContext().getSharedPreferences(getString(R.string.shared_pref_filename),
                                               Context.MODE_PRIVATE);
        // The array is sized from the options so that each list position indexes its own flag.
        changedStates = new boolean[options.size()];
        adapter = new ItemAdapter(options);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setDivider(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(list)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing leads to onDismiss, which sends the result.
                        dismiss();
                    }
                });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item opt = adapter.getItemAt(position);
                // A missing key reads as the item's defaultValue, so the first tap on an unset key
                // with default false stores true.
                boolean curValue = preferences.getBoolean(opt.key, opt.defaultValue);
                // apply() updates the in-memory values at once and writes to disk later, so the
                // redraw that follows already sees the new value.
                preferences.edit().putBoolean(opt.key, !curValue).apply();
                adapter.notifyDataSetChanged();
                // Flipping the flag, rather than setting it, means two taps on row 2 leave both
                // the stored value and changedStates[2] as they were.
                changedStates[position] = !changedStates[position];
            }
        });
        list.setAdapter(adapter);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // One flipped row is enough. If nothing was tapped, or every row was tapped an even number
        // of times, false is reported.
        boolean hasChanged = false;
        for (boolean changed : changedStates) {
            if (changed) {
                hasChanged = true;
                break;
            }
        }
        // Whatever getTargetFragment() returns must implement ResultListener, or this cast throws ClassCastException.
        ResultListener listener = (ResultListener) getTargetFragment();
        // This runs on every dismissal, whether from the OK button or otherwise.
        listener.onResult(hasChanged);
    }

    private class ItemAdapter extends BaseAdapter {
        private ArrayList<Item> items;
        private LayoutInflater inflater;

        public ItemAdapter(ArrayList<Item> options) {
            // The adapter keeps its own copy of the list, so rows map to the same indexes as
            // changedStates.
            items = new ArrayList<>(options);
            inflater = getActivity().getLayoutInflater();
        }

        public Item getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no other identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is fully rebound below, so nothing from its previous position shows
            // through.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chooser_item, parent, false);
            }
            Item opt = getItemAt(position);
            ImageView check = (ImageView) convertView.findViewById(R.id.item_check);
            TextView text = (TextView) convertView.findViewById(R.id.item_text);
            // The check mark shows only when the stored value is true. INVISIBLE keeps its space,
            // so the row layout doesn't shift.
            check.setVisibility(preferences.getBoolean(opt.key, opt.defaultValue) ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
            text.setText(opt.title);
            return convertView;
        }
    }

    /**
     * Describes one toggle: its preference key, its row label and the value assumed when the key
     * is unset. The parcel write and read order must match: key, title, then defaultValue as 1 or
     * 0.
     */
    public static class Item implements Parcelable {
        private String key;
        private String title;
        private boolean defaultValue;

        protected Item(Parcel in) {
            key = in.readString();
            title = in.readString();
            defaultValue = in.readInt() == 1;
        }

        /**
         * With this form, an unset key counts as false.
         */
        public Item(String key, String title) {
            this(key, title, false);
        }

        public Item(String key, String title, boolean defaultValue) {
            this.key = key;
            this.title = title;
            this.defaultValue = defaultValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(title);
            dest.writeInt(defaultValue ? 1 : 0);
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }


    public interface ResultListener {
        void onResult(boolean hasChanged);
    }
}
