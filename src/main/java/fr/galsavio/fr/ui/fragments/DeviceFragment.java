/*
 * Lists the user's trusted devices fetched from the server and, for users with account-activation
 * access, lets them revoke or renew one through a bottom sheet. onCreateView builds the list and
 * its adapter, starts getDevices, builds the sheet, and registers a receiver that hides the
 * loading view on result or error broadcasts. Tapping a row stores its position in deviceSelected,
 * which the sheet's two buttons read to call revokeDevice or renewDevice. A successful revoke
 * removes the row locally, while a successful renew reloads the whole list. Every request shows
 * the loading view, hides it again on success and on failure, and sends failures to the hosting
 * activity's error manager.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Device;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;

public class DeviceFragment extends BREDFragment {

    public DeviceAdapter adapter;
    public ListView deviceList;
    public LoadingView loadingView;
    /**
     * Position of the last tapped row, read by both sheet buttons when they are clicked. It is
     * written only by the row click listener, so it keeps its default of 0 until a row is tapped.
     */
    private int deviceSelected;
    private BottomSheetDialog mBottomDialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_device, container, false);

        deviceList = contentView.findViewById(R.id.deviceList);
        loadingView = contentView.findViewById(R.id.loadingView);

        adapter = new DeviceAdapter(getActivity());
        deviceList.setAdapter(adapter);

        // The request is asynchronous, so it only needs the adapter to exist, which the two lines
        // above guarantee before any response can arrive.
        getDevices();

        mBottomDialog = new BottomSheetDialog(getActivity());

        mBottomDialog.setContentView(R.layout.bottom_dialog_container);
        mBottomDialog.setCanceledOnTouchOutside(true);
        // Holds the sheet's buttons, which are appended in order: revoke first, then renew.
        LinearLayout llContainer = mBottomDialog.findViewById(R.id.bottomDialogContainer);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, and this one params object is shared by both buttons.
        layoutParams.setMargins(20, 10, 20, 10);

        AppCompatButton revokeButton = new AppCompatButton(getActivity());
        revokeButton.setBackgroundResource(R.drawable.custom_roundedbutton_white);
        revokeButton.setTextColor(Color.RED);
        revokeButton.setLayoutParams(layoutParams);
        revokeButton.setText("Révoquer");
        revokeButton.setOnClickListener(view -> {
            // deviceSelected is read at click time, so the button acts on the row tapped just
            // before the sheet opened; the position is also passed so a successful revoke can
            // remove that row.
            revokeDevice(adapter.getItem(deviceSelected).deviceId, deviceSelected);
            mBottomDialog.cancel();
        });
        llContainer.addView(revokeButton);
        
        AppCompatButton renewButton = new AppCompatButton(getActivity());
        renewButton.setBackgroundResource(R.drawable.custom_roundedbutton);
        renewButton.setTextColor(Color.WHITE);
        renewButton.setLayoutParams(layoutParams);
        renewButton.setText("Renouveler");
        renewButton.setOnClickListener(view -> {
            // Renewal identifies the device by its uuid, whereas revocation uses deviceId.
            renewDevice(adapter.getItem(deviceSelected).uuid);
            mBottomDialog.cancel();
        });
        llContainer.addView(renewButton);

        User user = UserManager.getUser();
        // Without a user or without activationAccountsAccess, rows get no click listener, so the
        // sheet can never open; the adapter hides the row arrow in the second case.
        if (user != null && user.activationAccountsAccess) {
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    deviceSelected = position;

                    // A second tap on a row while the sheet is showing closes it instead of
                    // reopening it.
                    if (mBottomDialog.isShowing()) {
                        mBottomDialog.dismiss();
                    } else {
                        mBottomDialog.show();
                    }
                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.BROADCAST_RESULT);
        filter.addAction(App.BROADCAST_ERROR);
        // Registered each time the view is created and unregistered in onDestroyView.
        App.getBroadcastManager().registerReceiver(requestReceiver, filter);

        return contentView;
    }

    @Override public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(requestReceiver);
        super.onDestroyView();
    }

    /**
     * Reacts to any result or error broadcast, whatever its extras, by only hiding the loading
     * view.
     */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fetches the device list with a GET and replaces the adapter's whole content with the result.
     */
    public void getDevices() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final String url = Config.getBaseURL() + "/applications/trustedDevices";

        BREDVolleyApiClient.getInstance().get(url, "getDevices", new Callback<JSONArray>() {
            @Override public void success(JSONArray response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // The JSON array is turned back into text for Gson, and the TypeToken keeps the
                // Device element type of the generic list.
                ArrayList<Device> data = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<Device>>(){}.getType());
                adapter.setDevices(data);
            }

            @Override public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Sends a POST with an empty parameter map to the revoke URL for the given id. On success, the
     * row at the position captured here is removed without reloading the list.
     */
    public void revokeDevice(String id, final int position) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final String url = Config.getBaseURL() + "/applications/trustedDevices/" + id +"/revoke";

        HashMap<String, Object> params = new HashMap<>();

        BREDVolleyApiClient.getInstance().post(url, "deleteDevice", params, new Callback<Object>() {
            @Override public void success(Object object) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                adapter.deleteDevice(position);
            }

            @Override public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Sends a POST with an empty parameter map to the renew-validity URL. On success, the full
     * list is reloaded so the new expiration date appears, and getDevices shows the loading view
     * again.
     */
    public void renewDevice(String id) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final String url = Config.getBaseURL() + "/applications/trustedDevices/"+id+"/renewvalidity";

        HashMap<String, Object> params = new HashMap<>();

        BREDVolleyApiClient.getInstance().post(url, "renewDevice", params, new Callback<Object>() {
            @Override public void success(Object object) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                getDevices();
            }

            @Override public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Backs the list with mData, which setDevices replaces as a whole and deleteDevice shrinks by
     * one entry. getView builds each row from one Device.
     */
    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<Device> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null argument leaves the current list untouched. Otherwise the old entries are cleared
         * and the new ones copied in, so an empty list empties the view.
         */
        public void setDevices(ArrayList<Device> listDevices) {

            if(listDevices!=null) {
                if (mData != null && !mData.isEmpty()) {
                    mData.clear();
                }
                if (mData == null) {
                    mData = new ArrayList<>();
                }
                mData.addAll(listDevices);
                notifyDataSetChanged();
            }
        }
        /**
         * The position must be in range, or ArrayList.remove throws IndexOutOfBoundsException.
         */
        public void deleteDevice(int position) {
            if (mData != null) {
                mData.remove(position);
                notifyDataSetChanged();
            }
        }

        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getCount() {
            return mData.size();
        }

        @Override public Device getItem(int position) {
            return mData.get(position);
        }

        /**
         * The row id is simply its position.
         */
        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Device device = getItem(position);
            // A new row is inflated on every call and convertView is not reused.
            View view = inflater.inflate(R.layout.device_item, parent, false);

            BredAppCompatTextView icon = (BredAppCompatTextView) ViewHolder.get(view,R.id.icon);
            BredAppCompatTextViewV5 arrow = (BredAppCompatTextViewV5) ViewHolder.get(view,R.id.arrow);
            AppCompatTextView title = (AppCompatTextView) ViewHolder.get(view,R.id.title);
            AppCompatTextView expirationInfo = (AppCompatTextView) ViewHolder.get(view,R.id.expirationInfo);
            AppCompatTextView lastConnections = (AppCompatTextView) ViewHolder.get(view,R.id.lastConnections);
            AppCompatTextView expireDate = (AppCompatTextView) ViewHolder.get(view,R.id.expireDate);

            User user = UserManager.getUser();
            // The arrow stays visible when there is no user at all and is hidden only for a user
            // without access.
            if (user != null && !user.activationAccountsAccess) {
                arrow.setVisibility(View.INVISIBLE);
            }

            setIcon(device, icon);

            title.setText(device.deviceName);
            String connexions = "";
            // Shows at most the first three connection timestamps, one per line. For example, five
            // entries give three lines, each ending with a newline.
            int i = 0;
            for (long connexion : device.connexions) {
                if (i == 3) {
                    break;
                }
                connexions += getDateString(connexion) +"\n";
                i++;
            }
            lastConnections.setText(connexions);

            // Status is compared case-insensitively. Any status other than ACTIVE or EXPIRED
            // leaves the label's layout text and colour unchanged.
            if (device.status.equalsIgnoreCase("ACTIVE")) {
                expirationInfo.setText("Expire le");
                expirationInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            } else if (device.status.equalsIgnoreCase("EXPIRED")) {
                expirationInfo.setText("Expiré le");
                expirationInfo.setTextColor(Color.RED);
            }
            expireDate.setText(getDateStringExpire(device.expirationDate));


            return view;
        }
        /**
         * Formats epoch milliseconds as day/month/year in the default time zone, so 0 gives
         * 01/01/1970 in UTC. Any exception yields an empty string.
         */
        public String getDateStringExpire(long val) {
            String dateString = "";
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(val);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                dateString = dateFormat.format(cal.getTime());
            } catch (Exception e) {
            }
            return dateString;
        }

        /**
         * Same conversion as getDateStringExpire but adds the 24-hour time, so 0 gives 01/01/1970
         * 00:00 in UTC.
         */
        public String getDateString(long val) {
            String dateString = "";
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(val);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                dateString = dateFormat.format(cal.getTime());
            } catch (Exception e) {
            }
            return dateString;
        }
        /**
         * The browser name is checked first, in order, and the platform only when no browser
         * matches. All comparisons ignore case, and both fields must be non-null for the chain to
         * reach its fallback grey icon.
         */
        public void setIcon(Device device, AppCompatTextView icon) {
            if (device.browser.equalsIgnoreCase("Chrome")) {
                icon.setText("\uf268");
                icon.setTextColor(Color.parseColor("#5589EC"));
            } else if (device.browser.equalsIgnoreCase("Edge") || device.browser.equalsIgnoreCase("Iexplorer") || device.browser.equalsIgnoreCase("Internet Explorer")) {
                icon.setText("\uf26b");
                icon.setTextColor(Color.parseColor("#56BAE9"));
            } else if (device.browser.equalsIgnoreCase("Mozilla")) {
                icon.setText("\uf269");
                icon.setTextColor(Color.parseColor("#D28039"));
            } else if (device.browser.equalsIgnoreCase("Firefox")) {
                icon.setText("\uf269");
                icon.setTextColor(Color.parseColor("#D28039"));
            } else if (device.browser.equalsIgnoreCase("Opera")) {
                icon.setText("\uf26a");
                icon.setTextColor(Color.parseColor("#B0282A"));
            } else if (device.browser.equalsIgnoreCase("Safari")) {
                icon.setText("\uf267");
                icon.setTextColor(Color.parseColor("#53BCEA"));
            } else if (device.plateforme.equalsIgnoreCase("iOS")) {
                icon.setText("\uf179");
                icon.setTextColor(getActivity().getResources().getColor(R.color.grey));
            } else if (device.plateforme.equalsIgnoreCase("Android")) {
                icon.setText("\uf17b");
                icon.setTextColor(Color.parseColor("#A7BE4F"));
            }else {
                icon.setText("\uf059");
                icon.setTextColor(getActivity().getResources().getColor(R.color.grey));
            }
        }
    }

}
