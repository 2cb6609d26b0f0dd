package de.obsano.paintandguess;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows notifications from an array snapshot. Each text is parsed as HTML, so markup in a message
 * is rendered. Rows find their TextView by the tag "tv_notification_item_text", so the item layout
 * must set that tag.
 */
class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private Notification[] mDataset;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each item is a notification layout
        public ConstraintLayout cl_layout;
        public ViewHolder(ConstraintLayout cl_layout) {
            super(cl_layout);
            this.cl_layout = cl_layout;
        }
    }

    public NotificationAdapter(Notification[] myDataset, Context mContext) {
        mDataset = myDataset;
        context = mContext;
    }

    /**
     * Does not notify. The caller must call notifyDataSetChanged or notifyItemRemoved afterwards.
     */
    public void setmDataset(Notification[] mDataset) {
        this.mDataset = mDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        ConstraintLayout cl_layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);
        return new NotificationAdapter.ViewHolder(cl_layout);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(NotificationAdapter.ViewHolder holder, int position) {
        ((TextView)holder.cl_layout.findViewWithTag("tv_notification_item_text")).setText(
                Html.fromHtml(mDataset[position].getText())
        );
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // mDataset must not be null; an empty array gives an empty list.
        return mDataset.length;
    }
}
