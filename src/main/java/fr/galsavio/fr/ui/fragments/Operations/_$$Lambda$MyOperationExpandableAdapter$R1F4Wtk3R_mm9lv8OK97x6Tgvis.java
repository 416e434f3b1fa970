package fr.galsavio.fr.ui.fragments.Operations;

import android.view.View;
import android.widget.AdapterView;

import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.LoadingView;

/**
 * Item-click listener that captures five values and passes them, together with the click
 * arguments, to MyOperationExpandableAdapter.onChildItemClick.
 */
public final class _$$Lambda$MyOperationExpandableAdapter$R1F4Wtk3R_mm9lv8OK97x6Tgvis implements AdapterView.OnItemClickListener {
    public final MyOperationExpandableAdapter f$0;
    public final CategoGridAdapter f$1;
    public final boolean f$2;
    public final OperationItem f$3;
    public final LoadingView f$4;

    public _$$Lambda$MyOperationExpandableAdapter$R1F4Wtk3R_mm9lv8OK97x6Tgvis(MyOperationExpandableAdapter myOperationExpandableAdapter, CategoGridAdapter categoGridAdapter, boolean flag, OperationItem operationItem, LoadingView loadingView) {
        this.f$0 = myOperationExpandableAdapter;
        this.f$1 = categoGridAdapter;
        this.f$2 = flag;
        this.f$3 = operationItem;
        this.f$4 = loadingView;
    }

    /**
     * The captured values come first, then the AdapterView arguments in the order they are
     * received.
     */
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.f$0.onChildItemClick(this.f$1, this.f$2, this.f$3, this.f$4, adapterView, view, position, id);
    }
}
