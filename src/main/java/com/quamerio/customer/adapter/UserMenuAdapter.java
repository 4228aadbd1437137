/*
 * Binds side menu rows in a RecyclerView from parallel arrays of string and icon resource ids plus
 * one balance value. Clicks and long clicks are forwarded to a listener. None of the setters
 * notifies the adapter, so the caller must set values before the list binds or notify it
 * afterwards.
 */
package com.quamerio.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamerio.customer.R;

/**
 * 侧滑菜单：每行一个图标和标题，第0行（我的钱包）旁边显示余额。
 */
public class UserMenuAdapter extends RecyclerView.Adapter<UserMenuAdapter.MenuViewHolder> {

    private int[] tittles;// 标题字符串资源
    private int[] icons;// 图标资源
    private double money;
    private OnItemClickListener mOnItemClickListener;

    public UserMenuAdapter() {
    }

    public void setTittles(int[] tittles) {
        this.tittles = tittles;
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_menu, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder holder, int position) {
        holder.iconImage.setImageResource(icons[position]);
        holder.titleText.setText(tittles[position]);
        // 只有钱包显示余额
        if (position == 0) {
            holder.moneyText.setVisibility(View.VISIBLE);
            // A double is joined to the text, so 12.5 shows as "12.5元" and 0 as "0.0元".
            holder.moneyText.setText(money + "元");
        } else {
            holder.moneyText.setVisibility(View.GONE);
        }
        // Listeners are replaced on every bind. They read getLayoutPosition at click time, so a
        // moved row reports its current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                }
                // Returns true even with no listener, so a long press does not also fire the
                // click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from tittles alone, so icons must have at least as many entries;
        // each row reads icons at its position.
        return tittles == null ? 0 : tittles.length;
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        TextView titleText;
        TextView moneyText;

        public MenuViewHolder(View view) {
            super(view);
            iconImage = (ImageView) view.findViewById(R.id.iv_icon);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            moneyText = (TextView) view.findViewById(R.id.tv_money);
        }
    }

    /**
     * 菜单点击回调
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
