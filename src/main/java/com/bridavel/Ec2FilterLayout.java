/*
 * Provides an inflated row where the user picks an EC2 filter key from a spinner and types a
 * pattern, and turns that input into an Ec2Filter. setKeys() fills the spinner with the keys plus
 * extra text entries, and setFilter() loads an existing filter into the controls. getFilter()
 * copies the current selection and pattern back into the held filter object. setMapping() writes
 * onto whichever filter object is held at that moment, so a later setFilter() replaces it.
 */
package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;

import java.util.ArrayList;
import java.util.List;

public class Ec2FilterLayout extends LinearLayout
{
	public Spinner spinner;
	public EditText patternInput;
	public Ec2Filter filter = new Ec2Filter();
	public List<String> keys = new ArrayList<String>();

	public Ec2FilterLayout(Context context)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.view_ec2_filter, this, true);

		spinner = (Spinner) findViewById(R.id.spinner);
		patternInput = (EditText) findViewById(R.id.pattern);

        spinner.setAdapter(new PagedListAdapter<String>(context, keys)
        {
            @Override
            public int getCount()
            {
                return size();
            }

            @Override
            public View getView(int position, View v, ViewGroup parent)
            {
                if (v == null)
                    v = inflater.inflate(R.layout.list_item_text, null, false);

                TextView textView = (TextView) v.findViewById(R.id.item_text);
                textView.setText(items.get(position));

                return v;
            }
        });
	}

	/**
	 * Every invalid state is reported as a NullPointerException, including a selected spinner row
	 * with no matching key; with keys [a, b] the adapter holds [a, b, new-filter text], so
	 * selecting position 2 makes keys.get(2) throw and is reported as "New item selected", and
	 * with no keys both rows fail the same way.
	 */
	public Ec2Filter getFilter() throws NullPointerException
	{
		if (spinner.getSelectedItemPosition() == -1)
			throw new NullPointerException(
					"No filter");
		if (patternInput.getText().toString().isEmpty())
			throw new NullPointerException(
					"No pattern");
		try
		{
			filter.key = keys.get(spinner.getSelectedItemPosition());
			filter.pattern = patternInput.getText().toString();
		}
		catch (Exception e)
		{
			throw new NullPointerException(
					"New item selected");
		}
		// Returns the same object the view keeps, so each call updates it in place.
		return filter;
	}

	public void setFilter(Ec2Filter f)
	{
		// Before any keys are set nothing is loaded, not even the pattern, and the held filter
		// stays as it was.
		if (keys.size() == 0)
			return;

		for (int i = 0; i < ((PagedListAdapter) spinner.getAdapter()).size(); ++i)
		{
			if (spinner.getItemAtPosition(i).equals(f.key))
			{
				spinner.setSelection(i);
				break;
			}
		}
		// If no spinner entry equals f.key, the previous selection remains while the pattern and
		// the held filter are still replaced.
		patternInput.setText(f.pattern);
		filter = f;
	}

	public void setMapping(Ec2Mapping mapping)
	{
		filter.mapping = mapping;
	}

	public void setAddButtonListener(View.OnClickListener listener)
	{
		((Button) findViewById(R.id.add_filter)).setOnClickListener(listener);
	}

	public void setKeys(List<String> newKeys)
	{
		// The caller's list is kept by reference for getFilter() lookups, while the adapter gets a
		// copy with the extra entries appended.
		keys = newKeys;
		String currentSelection = null;
		try
		{
			if (((PagedListAdapter) spinner.getAdapter()).size() > 0)
				currentSelection = (String) spinner.getSelectedItem();
		}
		catch (NullPointerException npe) { }

		ArrayList<String> compiledKeys = new ArrayList<String>();

		for (String key : newKeys)
			compiledKeys.add(key);

		if (compiledKeys.size() == 0)
			compiledKeys.add(getContext().getString(R.string.ec2wizard_nofilters));
		compiledKeys.add(getContext().getString(R.string.ec2wizard_newfilter));

		PagedListAdapter adapter = new PagedListAdapter<String>(getContext(), compiledKeys)
		{
			@Override
			public int getCount()
			{
				return size();
			}

			@Override
			public View getView(int position, View v, ViewGroup parent)
			{
				if (v == null)
					v = inflater.inflate(R.layout.list_item_text, null, false);

				TextView textView = (TextView) v.findViewById(R.id.item_text);
				textView.setText(items.get(position));

				return v;
			}
		};

		spinner.setAdapter(adapter);

		// Restores the earlier selection by matching its text, so a key that is still present
		// stays selected even if its position moved.
		for (int i = 0; i < ((PagedListAdapter) spinner.getAdapter()).size(); ++i)
		{
			if (spinner.getItemAtPosition(i).equals(currentSelection))
			{
				spinner.setSelection(i);
				break;
			}
		}
	}
}
