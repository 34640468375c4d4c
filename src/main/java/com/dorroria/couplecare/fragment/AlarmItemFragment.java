package com.dorroria.couplecare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorroria.couplecare.R;
import com.dorroria.couplecare.model.Alarm;

import java.util.ArrayList;

/**
 * One alarm tab: the alarms of one type, a row each with title and value. Pulling the list down asks
 * the activity to refresh.
 */
public class AlarmItemFragment extends ListFragment {

    public interface OnFragmentInteractionListener {
        void onRefresh();
    }

    private OnFragmentInteractionListener listener;
    private SwipeRefreshLayout swipe;
    private final ArrayList<Alarm> data = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<Alarm>(getActivity(), R.layout.item_alarm, R.id.alarm_title, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.alarm_title)).setText(getItem(position).title);
                ((TextView) row.findViewById(R.id.alarm_value)).setText(getItem(position).value);
                return row;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_alarm_item, container, false);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
        return swipe;
    }

    /** Shows the alarms of the given type: 0 location, 1 call, 2 text, 3 app. */
    public void setAdapter(int type, ArrayList<Alarm> alarms) {
        data.clear();
        for (Alarm alarm : alarms) {
            if (alarm.type == type) {
                data.add(alarm);
            }
        }
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        swipe.setRefreshing(false);
    }

    public int getDataSize() {
        return data.size();
    }
}
