// Stand-in for the support library's RecyclerView (recyclerview-v7): only the Adapter and ViewHolder
// types that the helper library's adapter builds on; no screen shows a RecyclerView, so there is no list view.
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

public class RecyclerView {

    public static final long NO_ID = -1;

    private RecyclerView() {
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        /** No list view observes an adapter here, so there is no one to tell. */
        public final void notifyDataSetChanged() {
        }
    }

    public static abstract class ViewHolder {

        /**
         * itemView is dropped; the real ViewHolder keeps it and throws on null.
         */
        public ViewHolder(View itemView) {
        }

        /** -1: no list view has bound this holder to a position. */
        public final int getPosition() {
            return -1;
        }
    }
}
