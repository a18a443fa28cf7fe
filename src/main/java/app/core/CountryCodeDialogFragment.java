/*
 * Reads name and code pairs from the country_dial_codes array into the parallel names and codes
 * lists, then shows a filtered view of them in a ListView. filter rebuilds the visible rows and
 * shownCodes together, so a tapped position always maps to the code shown on that row. Typing in
 * the search box refilters on every change.
 */
package app.core;

import android.app.Activity;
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

import in.nic.gimkerala.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries with their dialling codes; tapping one hands the code (digits only, no "+")
 * to the host activity through OnCountryCodeSelectedListener.
 */
public class CountryCodeDialogFragment extends BaseDialogFragment {

    public interface OnCountryCodeSelectedListener {
        void onCountryCodeSelected(String code);
    }

    public OnCountryCodeSelectedListener listener;
    public final List<String> names = new ArrayList<>();
    public final List<String> codes = new ArrayList<>();
    public final List<String> shownCodes = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    public void setListener(OnCountryCodeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_code, container, false);
        if (getDialog() != null) {
            getDialog().setTitle("Select country");
        }
        // Cleared first because onCreateView can run again for the same fragment, which would
        // otherwise duplicate every country.
        names.clear();
        codes.clear();
        for (String entry : getResources().getStringArray(R.array.country_dial_codes)) {
            // Each entry must contain '|'. The name is everything before the last '|' and the code
            // everything after it. Example: "Example|12" gives the name "Example" and the code
            // "12".
            int sep = entry.lastIndexOf('|');
            names.add(entry.substring(0, sep));
            codes.add(entry.substring(sep + 1));
        }
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = view.findViewById(R.id.country_list);
        list.setAdapter(adapter);
        // Fills the list with every country before anything is typed; it needs the adapter set
        // just above.
        filter("");
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A listener set through setListener takes precedence; the host activity is used
                // only when none was set and the activity implements the interface.
                OnCountryCodeSelectedListener target = listener;
                Activity activity = getActivity();
                if (target == null && activity instanceof OnCountryCodeSelectedListener) {
                    target = (OnCountryCodeSelectedListener) activity;
                }
                if (target != null) {
                    target.onCountryCodeSelected(shownCodes.get(position));
                }
                dismissDialog();
            }
        });
        EditText search = view.findViewById(R.id.country_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    public void filter(String query) {
        // The search ignores case and drops "+", so "+44" and "44" behave the same.
        String q = query.trim().toLowerCase().replace("+", "");
        List<String> rows = new ArrayList<>();
        shownCodes.clear();
        for (int i = 0; i < names.size(); i++) {
            // Names match anywhere, codes only from their start. Example: q "4" keeps codes
            // beginning with 4 and names containing 4, while "ind" keeps names containing ind.
            if (q.isEmpty() || names.get(i).toLowerCase().contains(q) || codes.get(i).startsWith(q)) {
                rows.add(names.get(i) + " (+" + codes.get(i) + ")");
                shownCodes.add(codes.get(i));
            }
        }
        // The rows are replaced all at once so the adapter stays in step with shownCodes.
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }
}
