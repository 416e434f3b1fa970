package fr.galsavio.fr.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * The type View holder.
 */
public class ViewHolder {

    /**
     * Gets an instance of the child view of the specified view and returns it.
     *
     * @param <T>      the type parameter for view
     * @param view     the view
     * @param resId    the id of the child view
     * @return view t
     */
    public static <T extends View> T get(View view, int resId) {
        // Caches child lookups in a SparseArray stored as the view's tag. This breaks if something
        // else already set a tag of another type, which throws ClassCastException.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(resId);

        // A missing child is also cached as null, so findViewById is retried on each later call.
        if (childView == null) {
            childView = view.findViewById(resId);
            viewHolder.put(resId, childView);
        }
        return (T) childView;
    }
}
