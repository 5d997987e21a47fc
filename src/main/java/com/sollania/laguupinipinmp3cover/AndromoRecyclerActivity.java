package com.sollania.laguupinipinmp3cover;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base screen that shows the listed activity entries as a grid of titles; a tap on an entry is
 * handed to onEntryClick.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        final String[] titles = getResources().getStringArray(R.array.dashboard_titles);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two columns; each title takes one cell.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
                // RecyclerView.ViewHolder is abstract, hence the empty subclass; it is final so
                // the click listener below can read its position.
                final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                };
                // Set once per created view, not per bind, so a recycled view never gathers extra
                // listeners.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder may have been rebound since it was created, so the position is
                        // read at the time of the tap.
                        onEntryClick(holder.getAdapterPosition());
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
            }

            @Override
            public int getItemCount() {
                // The count comes from the titles alone; dashboard_activities must list as many
                // class names, in the same order.
                return titles.length;
            }
        });
    }

    /**
     * The entries' activity class names, relative to the app package, in the order of their
     * titles.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.dashboard_activities);
    }

    /**
     * position can be RecyclerView.NO_POSITION (-1) when the tapped view has no adapter position
     * at the moment of the tap.
     */
    protected abstract void onEntryClick(int position);
}
