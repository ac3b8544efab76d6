/*
 * Adapts a list of City values to a spinner. The closed spinner shows a plain name row that is
 * built fresh on each call. The drop-down list reuses rows and treats the first entry specially:
 * it hides that entry's name and shows a detect-location label and a divider instead.
 */
package com.fenritec.user.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.vo.City;

import java.util.ArrayList;

public class CitySpinnerAdapter extends ArrayAdapter<City> {
    private Context context;
    private ArrayList<City> cities;

    public CitySpinnerAdapter(Context context, ArrayList<City> cities)
    {
        super(context, R.layout.row_city_spinner, cities);
        this.context = context;
        this.cities = cities;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled drop-down row is reused as it is and only a missing one is inflated, so every
        // visibility below must be set on both branches.
        if (row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            row = inflater.inflate(R.layout.row_dropdown_city_spinner, parent, false);
        }

        City city = cities.get(position);

        // A null entry returns the row untouched, so the row keeps whatever text and visibility it
        // last had.
        if (city != null)
        {
            TextView tvCityName = (TextView) row.findViewById(R.id.txt_city_drop_down);
            TextView tvDetectLocation = (TextView) row.findViewById(R.id.txt_detect_location);
            View view = row.findViewById(R.id.view_divider);
            tvCityName.setText(city.getCityName());
          // Position 0 is the only row that shows the detect-location label and the divider; its
          // city name is still set but hidden.
          if (position==0)
          {
              tvCityName.setVisibility(View.GONE);
              tvDetectLocation.setVisibility(View.VISIBLE);
              view.setVisibility(View.VISIBLE);
          }
            else
          {
              tvCityName.setVisibility(View.VISIBLE);
              tvDetectLocation.setVisibility(View.GONE);
              view.setVisibility(View.GONE);
          }
        }
        return row;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(position, convertView, parent);
    }

    public View createItemView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not reused.
        final View view = LayoutInflater.from(this.context).inflate(R.layout.row_city_spinner, parent, false);
        TextView tvCityName = (TextView) view.findViewById(R.id.txt_city_name);
        City city = cities.get(position);

        // Both branches set the same name, so position 0 gets no special treatment in the closed
        // spinner.
        if (position==0)
        {
            tvCityName.setText(city.getCityName());
        }
        else
        {
            tvCityName.setText(city.getCityName());
        }

        return view;
    }
}
