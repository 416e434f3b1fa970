/*
 * A step indicator for up to five steps. Each step has a container, a grey dot, a small success
 * mark, a green dot and a big success mark, and init looks all of them up once from the inflated
 * layout. A caller sets the step count with setTotalIndex and then calls indexTarget. indexTarget
 * hides everything through reset and redraws each step from its position relative to the target:
 * earlier steps get the small mark, the target gets the green dot or the big mark, and later steps
 * get the grey dot.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fr.galsavio.fr.R;

public class IndexPathBredSecure extends LinearLayout{
    /**
     * Number of steps drawn by indexTarget; -1 means unset, and then a non-negative target draws
     * nothing at all. Counts above five loop past the switch cases, which have no default branch,
     * so the extra steps draw nothing.
     */
    private int totalIndex = -1;

    //petits points
    private RelativeLayout containerIndex1;
    private ImageView pastilleIndex1_grey;
    private View indexSmallSuccess1;
    private ImageView pastilleIndex1_green;

    private RelativeLayout containerIndex2;
    private ImageView pastilleIndex2_grey;
    private View indexSmallSuccess2;
    private ImageView pastilleIndex2_green;

    private RelativeLayout containerIndex3;
    private ImageView pastilleIndex3_grey;
    private View indexSmallSuccess3;
    private ImageView pastilleIndex3_green;

    private RelativeLayout containerIndex4;
    private ImageView pastilleIndex4_grey;
    private View indexSmallSuccess4;
    private ImageView pastilleIndex4_green;

    private RelativeLayout containerIndex5;
    private ImageView pastilleIndex5_grey;
    private View indexSmallSuccess5;
    private ImageView pastilleIndex5_green;

    //grosse coche
    private View indexBigSuccess1;
    private View indexBigSuccess2;
    private View indexBigSuccess3;
    private View indexBigSuccess4;
    private View indexBigSuccess5;

    /**
     * Only the two-argument constructor exists, so the view is built from a layout or with an
     * AttributeSet.
     */
    public IndexPathBredSecure(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init(){
        // Inflating with this as root attaches the layout's children here, so the lookups below
        // resolve against them; every id must exist in that layout, or its field stays null and
        // reset throws on it.
        inflate(getContext(), R.layout.view_index_path, this);

        // position box
        containerIndex1 = findViewById(R.id.containerIndex1);
        containerIndex2 = findViewById(R.id.containerIndex2);
        containerIndex3 = findViewById(R.id.containerIndex3);
        containerIndex4 = findViewById(R.id.containerIndex4);
        containerIndex5 = findViewById(R.id.containerIndex5);

        // small point
        pastilleIndex1_grey = findViewById(R.id.pastilleIndex1_grey);
        pastilleIndex2_grey = findViewById(R.id.pastilleIndex2_grey);
        pastilleIndex3_grey = findViewById(R.id.pastilleIndex3_grey);
        pastilleIndex4_grey = findViewById(R.id.pastilleIndex4_grey);
        pastilleIndex5_grey = findViewById(R.id.pastilleIndex5_grey);

        //small success
        indexSmallSuccess1 = findViewById(R.id.indexSmallSuccess1);
        indexSmallSuccess2 = findViewById(R.id.indexSmallSuccess2);
        indexSmallSuccess3 = findViewById(R.id.indexSmallSuccess3);
        indexSmallSuccess4 = findViewById(R.id.indexSmallSuccess4);
        indexSmallSuccess5 = findViewById(R.id.indexSmallSuccess5);

        //current
        pastilleIndex1_green = findViewById(R.id.pastilleIndex1_green);
        pastilleIndex2_green = findViewById(R.id.pastilleIndex2_green);
        pastilleIndex3_green = findViewById(R.id.pastilleIndex3_green);
        pastilleIndex4_green = findViewById(R.id.pastilleIndex4_green);
        pastilleIndex5_green = findViewById(R.id.pastilleIndex5_green);

        //big success
        indexBigSuccess1 = findViewById(R.id.indexBigSuccess1);
        indexBigSuccess2 = findViewById(R.id.indexBigSuccess2);
        indexBigSuccess3 = findViewById(R.id.indexBigSuccess3);
        indexBigSuccess4 = findViewById(R.id.indexBigSuccess4);
        indexBigSuccess5 = findViewById(R.id.indexBigSuccess5);
    }

    /**
     * Hides all 25 views (5 containers and 4 marks per step) so each redraw starts blank; without
     * it, marks from an earlier target would stay on screen.
     */
    public void reset(){
        // position box
        containerIndex1.setVisibility(GONE);
        containerIndex2.setVisibility(GONE);
        containerIndex3.setVisibility(GONE);
        containerIndex4.setVisibility(GONE);
        containerIndex5.setVisibility(GONE);

        // small point
        pastilleIndex1_grey.setVisibility(GONE);
        pastilleIndex2_grey.setVisibility(GONE);
        pastilleIndex3_grey.setVisibility(GONE);
        pastilleIndex4_grey.setVisibility(GONE);
        pastilleIndex5_grey.setVisibility(GONE);

        //small success
        indexSmallSuccess1.setVisibility(GONE);
        indexSmallSuccess2.setVisibility(GONE);
        indexSmallSuccess3.setVisibility(GONE);
        indexSmallSuccess4.setVisibility(GONE);
        indexSmallSuccess5.setVisibility(GONE);

        //current
        pastilleIndex1_green.setVisibility(GONE);
        pastilleIndex2_green.setVisibility(GONE);
        pastilleIndex3_green.setVisibility(GONE);
        pastilleIndex4_green.setVisibility(GONE);
        pastilleIndex5_green.setVisibility(GONE);

        //big success
        indexBigSuccess1.setVisibility(GONE);
        indexBigSuccess2.setVisibility(GONE);
        indexBigSuccess3.setVisibility(GONE);
        indexBigSuccess4.setVisibility(GONE);
        indexBigSuccess5.setVisibility(GONE);
    }

    /**
     * The value is stored as given, with no clamping to five; it only takes effect on the next
     * indexTarget call.
     */
    public void setTotalIndex(int index) {
        this.totalIndex = index;
    }

    public void indexTarget(int index, boolean isSuccess){
        // Reset comes first because the display helpers only switch views on, apart from the green
        // dot in the success case.
        reset();
        // A negative target ignores totalIndex and shows only the first step as current, with
        // every other step left hidden.
        if (index < 0){
            displayContainerCurrentIndex(0, isSuccess);
            return;
        }
        // Example: totalIndex 4, index 2, isSuccess false gives steps one and two the small mark,
        // step three the green dot, step four the grey dot, and leaves step five hidden. A target
        // at or beyond totalIndex, such as 3 of 3, marks every step as past and shows no current
        // step.
        if (totalIndex != -1) {
            for (int i=0; i<totalIndex; i++) {
                if (i == index){
                    displayContainerCurrentIndex(index, isSuccess);
                }else if (i<index){
                    displayContainerPastIndex(i);
                }else {
                    displayContainerFuturIndex(i);
                }
            }
        }
    }

    /**
     * On success the big mark replaces the green dot, which is hidden explicitly so the two never
     * show together; an index outside 0..4 changes nothing.
     */
    private void displayContainerCurrentIndex(int index, boolean isSuccess){

        if (isSuccess){
            switch (index){
                case 0 :
                    containerIndex1.setVisibility(VISIBLE);
                    indexBigSuccess1.setVisibility(VISIBLE);
                    pastilleIndex1_green.setVisibility(GONE);
                    break;
                case 1 :
                    containerIndex2.setVisibility(VISIBLE);
                    indexBigSuccess2.setVisibility(VISIBLE);
                    pastilleIndex2_green.setVisibility(GONE);
                    break;
                case 2 :
                    containerIndex3.setVisibility(VISIBLE);
                    indexBigSuccess3.setVisibility(VISIBLE);
                    pastilleIndex3_green.setVisibility(GONE);
                    break;

                case 3 :
                    containerIndex4.setVisibility(VISIBLE);
                    indexBigSuccess4.setVisibility(VISIBLE);
                    pastilleIndex4_green.setVisibility(GONE);
                    break;
                case 4 :
                    containerIndex5.setVisibility(VISIBLE);
                    indexBigSuccess5.setVisibility(VISIBLE);
                    pastilleIndex5_green.setVisibility(GONE);
                    break;
            }

        } else {
            switch (index){
                case 0 :
                    containerIndex1.setVisibility(VISIBLE);
                    pastilleIndex1_green.setVisibility(VISIBLE);
                    break;
                case 1 :
                    containerIndex2.setVisibility(VISIBLE);
                    pastilleIndex2_green.setVisibility(VISIBLE);
                    break;
                case 2 :
                    containerIndex3.setVisibility(VISIBLE);
                    pastilleIndex3_green.setVisibility(VISIBLE);
                    break;

                case 3 :
                    containerIndex4.setVisibility(VISIBLE);
                    pastilleIndex4_green.setVisibility(VISIBLE);
                    break;
                case 4 :
                    containerIndex5.setVisibility(VISIBLE);
                    pastilleIndex5_green.setVisibility(VISIBLE);
                    break;
            }
        }
    }

    /**
     * Steps after the target: the container and its grey dot.
     */
    private void displayContainerFuturIndex(int index){
        switch (index){
            case 0 :
                containerIndex1.setVisibility(VISIBLE);
                pastilleIndex1_grey.setVisibility(VISIBLE);
                break;
            case 1 :
                containerIndex2.setVisibility(VISIBLE);
                pastilleIndex2_grey.setVisibility(VISIBLE);
                break;
            case 2 :
                containerIndex3.setVisibility(VISIBLE);
                pastilleIndex3_grey.setVisibility(VISIBLE);
                break;

            case 3 :
                containerIndex4.setVisibility(VISIBLE);
                pastilleIndex4_grey.setVisibility(VISIBLE);
                break;
            case 4 :
                containerIndex5.setVisibility(VISIBLE);
                pastilleIndex5_grey.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Steps before the target: the container and its small success mark.
     */
    private void displayContainerPastIndex(int index){
        switch (index){
            case 0 :
                containerIndex1.setVisibility(VISIBLE);
                indexSmallSuccess1.setVisibility(VISIBLE);
                break;
            case 1 :
                containerIndex2.setVisibility(VISIBLE);
                indexSmallSuccess2.setVisibility(VISIBLE);
                break;
            case 2 :
                containerIndex3.setVisibility(VISIBLE);
                indexSmallSuccess3.setVisibility(VISIBLE);
                break;

            case 3 :
                containerIndex4.setVisibility(VISIBLE);
                indexSmallSuccess4.setVisibility(VISIBLE);
                break;
            case 4 :
                containerIndex5.setVisibility(VISIBLE);
                indexSmallSuccess5.setVisibility(VISIBLE);
                break;
        }
    }
}
