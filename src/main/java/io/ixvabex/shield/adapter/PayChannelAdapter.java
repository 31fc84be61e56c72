/*
 * Renders payment channels in a RecyclerView with a single selection. The adapter keeps one
 * selectedPosition. Binding gives the selected row the channel's tier color and a visible check
 * mark, while every other row gets a fixed text color and a hidden check. A tap moves the
 * selection inside the adapter, redraws only the old and new rows, and then reports the new
 * position to the optional listener. Callers can also set the selection from outside, which
 * redraws every row.
 */
package io.ixvabex.shield.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.ixvabex.shield.R;
import io.ixvabex.shield.bean.PayChannel;

import java.util.List;

public class PayChannelAdapter extends RecyclerView.Adapter<PayChannelAdapter.ViewHolder> {

    /**
     * Gets the adapter position of the tapped row after the adapter has already moved its
     * selection there.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The caller's list is kept by reference, so any later change to it only shows after a notify
     * call.
     */
    private final List<PayChannel> list;
    /**
     * Starts at 0, so the first row shows as selected until something else is set. A position
     * outside the list matches no row, so no row looks selected.
     */
    private int selectedPosition;
    private OnItemClickListener onItemClickListener;

    public PayChannelAdapter(List<PayChannel> list) {
        this.list = list;
    }

    /**
     * Redraws every row, unlike the tap path, which redraws only the two rows whose state changed.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PayChannel channel = list.get(position);
        boolean selected = position == selectedPosition;
        // 选中项用会员等级的颜色标出
        int color = ContextCompat.getColor(holder.itemView.getContext(),
                channel.isSuperVip() ? R.color.platinum : R.color.dialog_left_btn_color);
        holder.icon.setImageResource(channel.getIconRes());
        holder.name.setText(channel.getName());
        // Unselected names use a fixed color constant. The check always takes the tier color but
        // is INVISIBLE, which keeps its layout space, unless the row is selected.
        holder.name.setTextColor(selected ? color : 0xFF212121);
        holder.check.setTextColor(color);
        holder.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time rather than the bound position, because rows can
            // move after binding. NO_POSITION means the row is not currently placed in the
            // adapter, so the tap is ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int old = selectedPosition;
            selectedPosition = pos;
            // Example: the selection is at 0 and row 2 is tapped, so rows 0 and 2 rebind, row 0
            // loses its check and row 2 gains it. Tapping the already selected row notifies that
            // same row twice.
            notifyItemChanged(old);
            notifyItemChanged(pos);
            // The listener runs after selectedPosition is updated, so a query made from inside it
            // already sees the new selection.
            if (onItemClickListener != null) onItemClickListener.onItemClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the three child views once per inflated row, so onBindViewHolder does no
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, check;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_pay_channel_icon);
            name = itemView.findViewById(R.id.tv_pay_channel_name);
            check = itemView.findViewById(R.id.tv_pay_channel_check);
        }
    }
}
