/*
 * Fills a plan grid from a fixed list of VipBean.ListBean rows, drawing the row at selectPosition
 * in the main colour and the rest in grey. A tap only reports the tapped row's current index to
 * the registered listener; the adapter never changes the selection itself. The highlight moves
 * only when setSelectPosition is called, and rows show the new state only once they are bound
 * again.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorroza.miniscan.R
import com.lorroza.miniscan.mvp.model.VipBean

//会员套餐宫格：选中的套餐用主色绘制
class VipAdapter(private val list: List<VipBean.ListBean>) :
    RecyclerView.Adapter<VipAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first plan is highlighted before any tap; it is read only while binding.
     */
    var selectPosition = 0
        private set
    private var listener: OnVipSelectListener? = null

    fun setSelectPosition(position: Int) {
        selectPosition = position
    }

    fun setOnVipSelectListener(listener: OnVipSelectListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.title.text = bean.title
        holder.price.text = bean.price
        val selected = position == selectPosition
        holder.itemView.setBackgroundResource(if (selected) R.color.main_color else R.color.gray)
        // The selected flag mirrors the highlight, so the selected row can be checked without
        // reading its colour.
        holder.itemView.isSelected = selected
        // adapterPosition is read at click time, so a row that moved since binding reports where
        // it is now; with no listener the tap is ignored.
        holder.itemView.setOnClickListener { listener?.onVipSelected(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_vip_title)
        val price: TextView = itemView.findViewById(R.id.tv_vip_price)
    }

    interface OnVipSelectListener {
        fun onVipSelected(selectedIndex: Int)
    }
}
