/*
 * Row holder for a date header in the agenda list. bind picks the collapse glyph from displayCell,
 * colors the line, the date text and the icon tint grey or blue depending on whether the date has
 * passed, and shows the title. Tapping the collapse button flips displayCell on the model and asks
 * ImmoAgendaAdapter to reload.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoAgendaAdapter;
import fr.galsavio.fr.immo.model.ImmoDate;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;

import java.util.Date;

public class ViewHolderImmoDate extends RecyclerView.ViewHolder {

    public BredAppCompatTextViewV5Light icon;
    public View lineView;
    public AppCompatTextView date;
    public BredAppCompatTextViewV5Regular900 collapseButton;

    public  Context                 mContext;

    public ViewHolderImmoDate(View v, Context context) {

        super(v);

        icon = v.findViewById(R.id.icon);
        lineView = v.findViewById(R.id.lineView);
        date = v.findViewById(R.id.date);
        collapseButton = v.findViewById(R.id.collapseButton);

        mContext = context;
    }

    public void bind(ImmoDate item, ImmoAgendaAdapter adapter) {

        if (item.displayCell) {

            // On affiche la date et son contenu
            collapseButton.setText("\uf422");
        } else {

            // On affiche la date et c'est tout
            collapseButton.setText("\uf424");
        }

        // Compared with the current time at bind, so a date that passes while the row is on screen
        // stays blue until the next bind; a date exactly equal to now counts as upcoming.
        if (new Date(item.date).before(new Date())) {

            int grisMedium = ContextCompat.getColor(mContext, R.color.grey_medium);
            lineView.setBackgroundColor(grisMedium);
            date.setTextColor(grisMedium);

            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(grisMedium));

        } else {

            int blueNew = ContextCompat.getColor(mContext, R.color.bred_blue_new);

            lineView.setBackgroundColor(blueNew);
            date.setTextColor(blueNew);

            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(blueNew));
        }

        date.setText(item.title);


        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Log.e("DEBUG_IMMO", "TITRE : "+item.title);
                Log.e("DEBUG_IMMO", "INDEX : "+item.index);
                Log.e("DEBUG_IMMO", "AVANT immoDate.displayCell = "+item.displayCell);

                // The flag lives on the ImmoDate model rather than on the holder, so the expanded
                // state survives row recycling.
                item.displayCell = !item.displayCell;

                Log.e("DEBUG_IMMO", "APRES immoDate.displayCell = "+item.displayCell);

                adapter.reload();
            }
        });
    }
}
