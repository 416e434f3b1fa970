/*
 * Fragment screen for the user's moving agenda: a title with the planned moving date, a list of
 * month headers and events, a back button, and a settings button that opens a bottom sheet with
 * add, manage and alert actions. onCreateView wires the views and adapter, then calls
 * getAgendaImmo, which loads the agenda asynchronously through ImmoManager and fills the adapter
 * and title on success. The same listener object is given to the adapter and to the bottom-sheet
 * actions, so its reload runs the fetch again and its delete leaves the screen.
 */
package fr.galsavio.fr.immo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImmoAgendaFragment extends BREDFragment {

    /** UI */
    private LoadingView loadingView;

    /** Tools */
    private RecyclerView recyclerView;

    private BredAppCompatButton backButton;

    private BredAppCompatButton paramButton;

    private AppCompatTextView title;

    /** Adapter */
    private ImmoAgendaAdapter adapter;

    /** Model */
    private ImmoAgenda mAgenda;

    /**
     * Shared by event rows and the bottom-sheet actions; reload fetches the whole agenda again
     * rather than patching rows.
     */
    ImmoAgendaInterface mListener = new ImmoAgendaInterface() {
        @Override
        public void reload() {
            getAgendaImmo();
        }

        @Override
        public void delete() {
            // Leaves the screen, since the agenda no longer exists to show.
            getActivity().onBackPressed();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_immo_agenda, container, false);

        loadingView = view.findViewById(R.id.loadingViewAgenda);
        recyclerView = view.findViewById(R.id.recyclerview);
        backButton = view.findViewById(R.id.backButton);
        paramButton = view.findViewById(R.id.paramButton);
        title = view.findViewById(R.id.title);

        // The view found here replaces the one looked up above, and it is the one getAgendaImmo
        // starts and stops.
        loadingView = view.findViewById(R.id.loadingView);

        // Initialisation
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new ImmoAgendaAdapter(getActivity(), mListener);
        // Stable ids here rely on the adapter returning the position as the id.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        /** Click */

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        paramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new sheet from its layout.
                final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
                dialog.setContentView(R.layout.immo_bottom_dialog_param);
                dialog.setCanceledOnTouchOutside(true);

                LinearLayout addButton = dialog.findViewById(R.id.addButton);
                LinearLayout modifyButton = dialog.findViewById(R.id.modifyButton);
                LinearLayout alertButton = dialog.findViewById(R.id.alertButton);

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mAgenda is null until the first successful fetch, so the action receives
                        // whatever the latest fetch stored.
                        ImmoUtils.bsdAgendaAddTask(getActivity(), mAgenda, mListener);
                        // Closes the sheet once the chosen action has been started.
                        dialog.cancel();
                    }
                });

                alertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImmoUtils.bsdAgendaAlertManager(getActivity(), mAgenda, mListener);
                        dialog.cancel();
                    }
                });

                modifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImmoUtils.bsdAgendaManage(getActivity(), mAgenda, mListener);
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        /** DownLoad des données */
        getAgendaImmo();

        return view;
    }

    /**
     * Runs on screen creation and again whenever the listener's reload fires.
     */
    public void getAgendaImmo(){

        if (loadingView != null) {
            loadingView.start();
        }

        ImmoManager.getAgendaImmo(new Callback<ImmoAgenda>() {
            @Override
            public void success(@Nullable ImmoAgenda data) {
                if (loadingView != null) {
                    // The spinner stops on both success and failure.
                    loadingView.stop();
                }
                // A null result leaves the previous rows and title in place.
                if (data != null) {
                    mAgenda = data;
                    if (data.eventList != null) {
                        // Groups the events under month headers, in the order the server returned
                        // them.
                        adapter.setInitialData(data.eventList);
                    }else{
                        ArrayList<Object> dataToShow = new ArrayList<>();
                        // Clears any earlier rows when the agenda has no event list.
                        adapter.setData(dataToShow);
                    }

                    // The month name follows the device's default locale; movingDate is read as
                    // milliseconds since the epoch.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
                    String strDate = dateFormatter.format(new Date(data.movingDate));
                    title.setText("Votre emménagement est planifié pour le \n"+strDate);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                // Errors are only shown in a dialog, and the previous rows stay on screen.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }
}
