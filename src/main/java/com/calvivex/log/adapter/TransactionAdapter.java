/*
 * Shows Transaction records in a RecyclerView, with add, remove and redraw decisions made by
 * DIFF_CALLBACK on each submitted list. The view holder fills in a signed, coloured amount, the
 * category, description and date. Taps and long presses on a row are resolved to the current item
 * by adapter position and passed to listeners given to the constructor, either of which may be
 * null.
 */
package com.calvivex.log.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.Transaction;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 交易记录列表适配器
 */
public class TransactionAdapter extends ListAdapter<Transaction, TransactionAdapter.TransactionViewHolder> {

    private final OnItemClickListener listener;
    private final OnItemLongClickListener longClickListener;
    /**
     * Renders dates as year-month-day with hyphens in the default locale; shared by all rows of
     * this adapter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Identity is the id. Contents compare income flag and amount with == and call equals on
     * category, description and date, which must therefore be non-null in the old item.
     */
    private static final DiffUtil.ItemCallback<Transaction> DIFF_CALLBACK = new DiffUtil.ItemCallback<Transaction>() {
        @Override
        public boolean areItemsTheSame(@NonNull Transaction oldItem, @NonNull Transaction newItem) {
            // 当事务的ID相同时，视为同一项目
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Transaction oldItem, @NonNull Transaction newItem) {
            // 当所有属性都相同时，内容相同，不需要更新UI
            return oldItem.isIncome() == newItem.isIncome() &&
                    oldItem.getAmount() == newItem.getAmount() &&
                    oldItem.getCategory().equals(newItem.getCategory()) &&
                    oldItem.getDescription().equals(newItem.getDescription()) &&
                    oldItem.getDate().equals(newItem.getDate());
        }
    };

    /**
     * Either listener may be null; handlers check before calling.
     */
    public TransactionAdapter(OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        // ListAdapter使用getItem(position)代替直接访问列表
        holder.bind(getItem(position));
    }

    /**
     * Inner class so handlers can call getItem and reach the adapter's listeners.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final TextView textAmount;
        private final TextView textCategory;
        private final TextView textDescription;
        private final TextView textDate;
        private final ImageView imageType;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            textAmount = itemView.findViewById(R.id.text_amount);
            textCategory = itemView.findViewById(R.id.text_category);
            textDescription = itemView.findViewById(R.id.text_description);
            textDate = itemView.findViewById(R.id.text_date);
            imageType = itemView.findViewById(R.id.image_category);

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // Skips NO_POSITION, which occurs while a row is being removed, so getItem never
                // gets an invalid index.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(getItem(position));
                }
            });

            // Returns true to consume the long press only when a listener handled it; otherwise
            // returns false so it is not consumed.
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(getItem(position), itemView);
                    return true;
                }
                return false;
            });
        }

        public void bind(Transaction transaction) {
            Context context = itemView.getContext();

            // 设置金额，根据是收入还是支出显示不同的符号和颜色
            String amountStr = String.format(Locale.getDefault(),
                    "%s%.2f",
                    transaction.isIncome() ? "+" : "-",
                    transaction.getAmount());

            textAmount.setText(amountStr);
            // Colour is resolved through ContextCompat so it follows the current theme's resource
            // values; income and expense use separate colour resources.
            textAmount.setTextColor(ContextCompat.getColor(context,
                    transaction.isIncome() ? R.color.income : R.color.expense));

            // 设置类别
            textCategory.setText(transaction.getCategory());

            // 设置描述
            textDescription.setText(transaction.getDescription());

            // 设置日期
            textDate.setText(dateFormat.format(transaction.getDate()));

            // 隐藏类型图标
            imageType.setVisibility(View.GONE);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Transaction transaction);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(Transaction transaction, View view);
    }
}
