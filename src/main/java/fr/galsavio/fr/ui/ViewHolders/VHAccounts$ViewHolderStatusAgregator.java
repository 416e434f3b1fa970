/*
 * Binds one account-aggregation status row in a recycler list. It wires a settings button that
 * opens AgregatorActivity with extras that depend on whether the row is a Linxo account. It then
 * picks the row's background, title, subtitle and icon from the status string, the message
 * ErrorMessages returns for it, and the last successful sync time. That time is parsed from one of
 * two layouts and shown as "dd/MM/yyyy à HH:mm". Because the holder is recycled, each status
 * branch either sets a new click listener on the status area or clears it. A final isLinxo block
 * runs after those branches and replaces the background, texts, icon and listener they set.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.AccountAggregator.AgregatorActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.utils.ErrorMessages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VHAccounts$ViewHolderStatusAgregator extends RecyclerView.ViewHolder
{
    /**
     * View references looked up once by id in the constructor; binder only changes their content
     * and listeners.
     */
    public FrameLayout         paramButton;
    public BredAppCompatTextViewV5 updateButton;
    public BredAppCompatTextViewV5Light icon;
    public RelativeLayout      statusbackground;
    public AppCompatTextView   title;
    public AppCompatTextView   subtitle;

    public VHAccounts$ViewHolderStatusAgregator(View view) {
        super(view);
        this.paramButton = (FrameLayout)view.findViewById(R.id.paramButton);
        this.updateButton = (BredAppCompatTextViewV5)view.findViewById(R.id.updateButton);
        this.icon = (BredAppCompatTextViewV5Light)view.findViewById(R.id.icon);
        this.statusbackground = (RelativeLayout)view.findViewById(R.id.statusbackground);
        this.title = (AppCompatTextView)view.findViewById(R.id.title);
        this.subtitle = (AppCompatTextView)view.findViewById(R.id.subtitle);
    }
    
    /**
     * Must run on every bind, since it replaces the listeners and texts left by the row's previous
     * item; the context both starts AgregatorActivity and loads the drawables.
     */
    public void binder(final MyAccountsInfos mMyAccountsInfos, final FragmentActivity context) {
        this.paramButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Linxo rows send the row id as identifier with function 0; other rows send fid as
                // identifier, the row id as accountGroupId, the bank name and AgregatorListId,
                // with function 1.
                if (mMyAccountsInfos.isLinxo) {
                    final Intent intent = new Intent(context, AgregatorActivity.class);
                    intent.putExtra("identifier", mMyAccountsInfos.id);
                    intent.putExtra("function", 0);
                    context.startActivity(intent);
                }
                else {
                    final Intent intent = new Intent(context, AgregatorActivity.class);
                    intent.putExtra("identifier", mMyAccountsInfos.fid);
                    intent.putExtra("accountGroupId", mMyAccountsInfos.id);
                    intent.putExtra("bank", mMyAccountsInfos.bankName);
                    intent.putExtra("function", 1);
                    intent.putExtra("selectedID", mMyAccountsInfos.AgregatorListId);
                    context.startActivity(intent);
                }
            }
        });
        // A null status skips ErrorMessages entirely and goes to the up-to-date layout in the
        // outer else branch.
        final String status = mMyAccountsInfos.status;
        if (status != null) {
            // An empty message selects the up-to-date layout; a non-empty one becomes the orange
            // warning title.
            final String errorMsgGetNextEvent = ErrorMessages.errorMsgGetNextEvent(status);
            String lastSyncDate;
            if (mMyAccountsInfos.lastSuccess != null) {
                // First layout: day, month, year, 12-hour-clock hour, minutes and seconds with no
                // separators, then an RFC 822 zone such as +0100.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyhhmmssZ");
                String formattedLastSuccess = "";
                Date date = null;
                if (mMyAccountsInfos != null && mMyAccountsInfos.lastSuccess != null) {
                    try {
                        // SimpleDateFormat.parse reads from the start and ignores trailing text,
                        // so ParseException is thrown only when the beginning of the string does
                        // not fit the layout.
                        date = simpleDateFormat.parse(mMyAccountsInfos.lastSuccess);
                        formattedLastSuccess = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                    }
                    catch (ParseException ex) {
                        // Fall back to the alternative date layout
                        try {
                            // Second layout: date and 24-hour time separated by a space; if this
                            // fails too, date stays null and the formatted text stays empty.
                            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mMyAccountsInfos.lastSuccess);
                            formattedLastSuccess = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                        }
                        catch (ParseException ex2) {
                            ex2.printStackTrace();
                            formattedLastSuccess = "";
                        }
                        ex.printStackTrace();
                    }
                }
                // Holds the reformatted date, or the empty string when lastSuccess matched neither
                // layout.
                lastSyncDate = formattedLastSuccess;
                if (date != null) {
                    lastSyncDate = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                }
            }
            else {
                lastSyncDate = "";
            }
            // Inside the non-null status path the Linxo case is tested first, so an error message
            // never takes its place.
            if (mMyAccountsInfos.isLinxo) {
                this.statusbackground.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_rounded_orange));
                this.title.setText("Attention : À mettre à jour d’ici le 31/01/2020");
                this.subtitle.setText("Pas de synchronisation");
                this.icon.setText("\uf06a");
            }
            else if (!errorMsgGetNextEvent.isEmpty()) {
                // An error message turns the row orange, puts the message in the title and makes
                // the whole status area tappable.
                this.statusbackground.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_rounded_orange));
                this.title.setText("Attention ! " + errorMsgGetNextEvent);
                // With no recorded success the subtitle says there has been no sync, instead of
                // showing an empty date.
                if (mMyAccountsInfos.lastSuccess == null) {
                    this.subtitle.setText("Pas de synchronisation");
                }
                else {
                    this.subtitle.setText("Dernière synchronisation le " + lastSyncDate);
                }
                // Tapping the warning opens AgregatorActivity with function 0, passing fid as
                // identifier, bankId as update and the row id as accountGroupId.
                this.statusbackground.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        final Intent intent = new Intent(context, AgregatorActivity.class);
                        intent.putExtra("identifier", mMyAccountsInfos.fid);
                        intent.putExtra("update", mMyAccountsInfos.bankId);
                        intent.putExtra("accountGroupId", mMyAccountsInfos.id);
                        intent.putExtra("function", 0);
                        context.startActivity(intent);
                    }
                });
                this.icon.setText("\uf06a");
            }
            else {
                // This branch clears any click listener left from an earlier bind of this
                // recycled row.
                this.statusbackground.setOnClickListener(null);
                // Blue background, bank name in the title and the glyph on updateButton make up
                // the up-to-date layout.
                this.statusbackground.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_rounded_bred_blue));
                this.title.setText("Les données de vos comptes " + mMyAccountsInfos.bankName + " sont à jour");
                this.subtitle.setText("Dernière synchronisation le " + lastSyncDate);
                this.icon.setText("\uf058");
                this.updateButton.setText("\uf2f1");
            }
        }
        else {
            // Same two-layout parse as in the status branch, without printing stack traces.
            String lastSyncDate;
            if (mMyAccountsInfos.lastSuccess != null) {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyhhmmssZ");
                String formattedLastSuccess = "";
                Date date = null;
                try {
                    date = simpleDateFormat.parse(mMyAccountsInfos.lastSuccess);
                    formattedLastSuccess = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                }
                catch (ParseException ex) {
                    // Fall back to the alternative date layout
                    try {
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mMyAccountsInfos.lastSuccess);
                        formattedLastSuccess = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                    }
                    catch (ParseException ex2) {
                        formattedLastSuccess = "";
                    }
                }
                lastSyncDate = formattedLastSuccess;
                if (date != null) {
                    lastSyncDate = new SimpleDateFormat("dd/MM/yyyy à HH:mm").format(date);
                }
            }
            else {
                lastSyncDate = "";
            }
            // Without a status there is no warning, so the listener from an earlier bind is
            // cleared and the up-to-date layout is shown.
            this.statusbackground.setOnClickListener(null);
            this.statusbackground.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_rounded_bred_blue));
            this.title.setText("Les données de vos comptes " + mMyAccountsInfos.bankName + " sont à jour");
            // With no parsable date the subtitle is cleared.
            if (!lastSyncDate.isEmpty()) {
                this.subtitle.setText("Dernière synchronisation le " + lastSyncDate);
            }
            else {
                this.subtitle.setText("");
            }
            this.icon.setText("\uf058");
            this.updateButton.setText("\uf2f1");
        }
        // Runs after every branch above, so a Linxo row ends orange with "Pas de synchronisation"
        // and a tappable status area, whatever its status.
        if (mMyAccountsInfos.isLinxo) {
            this.statusbackground.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_rounded_orange));
            this.title.setText("Attention : À mettre à jour d’ici le 31/01/2020");
            this.subtitle.setText("Pas de synchronisation");
            this.icon.setText("\uf06a");
            this.statusbackground.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final Intent intent = new Intent(context, AgregatorActivity.class);
                    // The Linxo action sends the row id as identifier and migrationId as
                    // migration, with function 0.
                    intent.putExtra("identifier", mMyAccountsInfos.id);
                    intent.putExtra("migration", mMyAccountsInfos.migrationId);
                    intent.putExtra("function", 0);
                    context.startActivity(intent);
                }
            });
        }
    }
}
