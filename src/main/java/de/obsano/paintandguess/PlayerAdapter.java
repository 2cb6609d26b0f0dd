/*
 * Binds an array of Player objects into player_item rows, finding each row's child views by tag.
 * Each row shows the name and the points. The name is in the accent color when it equals the
 * stored player name and white otherwise. A brush icon marks the drawer, a done icon marks a
 * correct guesser, and other rows show no icon. The array and the name are swapped through
 * setters, after which the caller notifies the adapter so the rows rebind.
 */
package de.obsano.paintandguess;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.ViewHolder> {
    private Player[] mDataset;
    /**
     * Name whose row gets the accent color. It is compared with String.equals, so a null value
     * highlights no row.
     */
    private String playername;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each item is a player layout
        public ConstraintLayout cl_layout;
        public ViewHolder(ConstraintLayout cl_layout) {
            super(cl_layout);
            this.cl_layout = cl_layout;
        }
    }

    public PlayerAdapter(Player[] myDataset, Context mContext, String playername) {
        mDataset = myDataset;
        context = mContext;
        this.playername = playername;
    }

    /**
     * Keeps the given array reference; rows change only after the caller calls a notify method.
     */
    public void setmDataset(Player[] mDataset) {
        this.mDataset = mDataset;
    }

    /**
     * Affects only rows bound after the change, since the highlight is chosen in onBindViewHolder.
     */
    public void setPlayername(String playername) {
        this.playername = playername;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PlayerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        ConstraintLayout cl_layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_item, parent, false);
        return new PlayerAdapter.ViewHolder(cl_layout);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlayerAdapter.ViewHolder holder, int position) {
        ((TextView) holder.cl_layout.findViewWithTag("tv_player_item_name")).setText(mDataset[position].getName());

        //highlight self
        if(mDataset[position].getName().equals(this.playername)){
            ((TextView) holder.cl_layout.findViewWithTag("tv_player_item_name")).setTextColor(context.getResources().getColor(R.color.colorAccent));
        }else{
            ((TextView) holder.cl_layout.findViewWithTag("tv_player_item_name")).setTextColor(Color.WHITE);
        }

        ((TextView) holder.cl_layout.findViewWithTag("tv_player_item_points")).setText(mDataset[position].getPoints()+"");

        // The drawer check comes first, so a drawer also marked correct shows the brush.
        if(mDataset[position].isDrawer()){
            ((ImageView) holder.cl_layout.findViewWithTag("tv_player_item_image")).setImageDrawable(context.getDrawable(R.drawable.icon_brush));
            holder.cl_layout.findViewWithTag("tv_player_item_image").setVisibility(View.VISIBLE);
        } else if(mDataset[position].isCorrect()){
            ((ImageView) holder.cl_layout.findViewWithTag("tv_player_item_image")).setImageDrawable(context.getDrawable(R.drawable.icon_done));
            holder.cl_layout.findViewWithTag("tv_player_item_image").setVisibility(View.VISIBLE);
        }else{
            // Every branch sets visibility because a recycled row may still show an old icon.
            // INVISIBLE keeps the icon's space, so the rows stay aligned.
            holder.cl_layout.findViewWithTag("tv_player_item_image").setVisibility(View.INVISIBLE);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }
}
