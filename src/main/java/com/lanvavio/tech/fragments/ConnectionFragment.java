/*
 * Shows the progress of a VPN connection, swaps between a connecting and a connected layout, shows
 * traffic figures and handles the cancel and disconnect buttons. There are two update paths. In
 * VPN mode "1", the VPNConnector built in onCreate calls onUpdate, which runs updateUI and then
 * updateStatsForMode1 (through stats, which is this fragment); that path maps service states onto
 * the circular progress and fills the traffic labels. Otherwise the host drives the screen through
 * connectionState and receiveTraffic, which run on the UI thread, map VpnStatus.currentState onto
 * the linear bar and write preformatted traffic strings. All views are bound in onCreateView, so
 * these update methods need the view to exist. onDetach stops an active VPN and releases the
 * connector.
 */
package com.lanvavio.tech.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.lanvavio.tech.NewDashboard.ConnectActivity;
import com.lanvavio.tech.R;
import com.lanvavio.tech.core.OpenVpnService;
import com.lanvavio.tech.core.UpdateStats;
import com.lanvavio.tech.core.VPNConnector;
import com.lanvavio.tech.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * Implements UpdateStats itself so that updateUI can send service updates back into this same
 * instance through the stats field.
 */
public class ConnectionFragment extends Fragment implements View.OnClickListener, UpdateStats {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View notConnectedLayout, connectingLayout, connectedLayout;
    private Button cancelConnection, disConnectConnection, quickConnect;
    private TextView textTimeUnit, downloadSpeedText, uploadSpeedText, downloadVolumeText, uploadVolumeText, connectingText, serverNameText,
            validityText,userId,version_text;
    private Chronometer sessionTimeText,connectedTimeMainChorono;
    private CircleProgress connectionProgress;
    /**
     * Progress percentage (0 to 100) shared by both update paths; updateStatsForMode1 sets it back
     * to 0 once it reaches 100.
     */
    private int progress = 0;
    private OnFragmentInteractionListener mListener;
    // 6 is the disconnected state of the service
    private int mConnectionState = 6;
    private ImageView infobtnCancel,btnCancel,helpbtnCancel,actionSettings;

    public VPNConnector mConn;
    public PrefManager prefManager;
    /**
     * Set to this fragment in onCreate before the connector is created, so updateUI never finds it
     * unset.
     */
    UpdateStats stats;
    ProgressBar long_progress_view;
    /**
     * Called only from the connector's onUpdate in mode "1". It refreshes labels and progress
     * first, then calls startActiveDialog with the current activity on every update, and finally
     * records the latest service state in mConnectionState.
     */
    private void updateUI(OpenVpnService s) {
        stats.updateUIStats(s,mConn);
        int connectionState = s.getConnectionState();
        Log.e("updateUI", "" + connectionState);

        s.startActiveDialog(this.getActivity());

        if (mConnectionState != connectionState) {
            mConnectionState = connectionState;
        }
    }

    @Override
    public void updateUIStats(OpenVpnService s, VPNConnector mConn) {
        Log.e("updateUIStats", "" + s.getConnectionStateName());
        updateStatsForMode1(s, mConn, "");
    }

    /**
     * Only states 1, 3 and 5 change progress (to 25, 50 and 100); any other state keeps the value
     * from the previous call. For example, state 3 sets 50 and the circle shows 50. State 5 sets
     * 100, which leaves the circle unchanged, calls connected() and resets progress to 0.
     */
    public void updateStatsForMode1(OpenVpnService s, VPNConnector mConn, String currentConfigName) {
        int connectionState = s.getConnectionState();

        // 1 = authenticating, 3 = authenticated, 5 = connected
        if (connectionState == 1) {

                connectingText.setText(getResources().getString(R.string.app_name) + " Authenticating ...");
                progress = 25;

        } else if (connectionState == 3) {


                connectingText.setText(getResources().getString(R.string.app_name) + " Authenticated ...");
                progress = 50;

        } else if (connectionState == 5) {

                connectingText.setText(getResources().getString(R.string.app_name) + " Connected ...");
                progress = 100;

        }

        // The circle is only moved for values below 100; reaching 100 is shown by switching
        // layouts instead.
        if (connectingText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && progress != 100) {
                connectionProgress.setProgress(progress);
            } else {
                if (progress != 100) {
                    connectionProgress.setProgress(progress);
                }
            }
        }

        OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);

        // Because progress goes back to 0 here, a later update with a state other than 1, 3 or 5
        // does not call connected() again.
        if (progress == 100) {

            connected();
            progress = 0;
        }
        // newStats holds running byte totals and deltaStats holds the change since the previous
        // update, so the two delta labels act as speeds.
        if (connectionState == 5) {
            Log.e("ConnectActivity", "Changing to connected from status");

            downloadVolumeText.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            downloadSpeedText.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            uploadVolumeText.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, true));
            uploadSpeedText.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));

        }

    }


    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the parameters in the arguments Bundle, which Android restores when it recreates the
     * fragment; onCreate reads them back.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the public constructor is used directly, and then both
        // parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Has to exist before the connector below, because onUpdate reads the VPN mode from it.
        prefManager = new PrefManager(getActivity());
       stats=ConnectionFragment.this;
        mConn = new VPNConnector(getActivity(), false) {

            @Override
            public void onUpdate(OpenVpnService s) {
                // The mode is read on every update, so a change to the preference takes effect
                // without creating the fragment again.
                if (prefManager.getVpnMode().equals("1")) {
                    updateUI(s);
                }
            }


        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_connection, container, false);
        // Assigns every view field; the update methods use these fields, so they must not run
        // before this.
        setEventListner(view);
        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // stopOpenconnect reads mConn.service, so it runs before the connector is stopped and
        // unbound.
        stopOpenconnect();
        if (mConn!= null) {
            mConn.stop();
            mConn.unbind();
        }
    }

    /**
     * Buttons are compared by identity with the fields set in setEventListner. Cancel stops the
     * VPN in mode "1" and then always tells ConnectActivity to cancel. With disconnect, the
     * activity's disconenctConnection(false) is called exactly once on either branch:
     * stopOpenconnect calls it itself when the state is not 6, which the first branch guarantees.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelConnection) {
            if (prefManager.getVpnMode().equals("1")) {
                Log.e("disconenctConnection", "dc");

                stopOpenconnect();

            }
            ((ConnectActivity) getActivity()).cancelConnection();
        } else if (v == disConnectConnection) {
            if (prefManager.getVpnMode().equals("1") && mConn.service.getConnectionState() != 6) {
                Log.e("disconenctConnection", "dc");

                stopOpenconnect();

            } else {

                ((ConnectActivity) getActivity()).disconenctConnection(false);
            }
        }
    }

    /**
     * Binds every view, starts the session chronometer as soon as the view is created, and sets up
     * the circle's colours and prefix, the server name label and the version label. It reads
     * prefManager, so onCreate must run first.
     */
    private void setEventListner(View view) {

        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);

        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);
        connectingText = view.findViewById(R.id.connecting_text);
        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);
        sessionTimeText = view.findViewById(R.id.session_time_text);

        sessionTimeText.start();
        connectionProgress = view.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedColor(getResources().getColor(R.color.colorPrimary));
        connectionProgress.setUnfinishedColor(getResources().getColor(R.color.expiry_view_text));

        long_progress_view=view.findViewById(R.id.ProgressBar_connect);

        connectionProgress.setPrefixText("Connection ");
        connectionProgress.setTextColor(getResources().getColor(R.color.white));
        serverNameText = view.findViewById(R.id.server_connectedText);
        serverNameText.setText("    "+prefManager.getServerName()+" Connected    ");
        version_text = view.findViewById(R.id.version_text);
        // Looking up the app's own package info may throw NameNotFoundException; if it does, the
        // version label keeps its layout text.
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version_text.setText("V."+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
    }

    /**
     * Does nothing unless the stored connection state is CONNECTED or CONNECTING. The status
     * argument is only logged; the mapping uses VpnStatus.currentState. The work is posted to the
     * UI thread because it touches views.
     */
    public void connectionState(final VpnStatus.ConnectionStatus status) {
         if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OmLogger.logger.info("CheckStatus", "Status ===" + String.valueOf(status));
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);
                    // Matching ignores case. For example, "AUTH" sets the bar to 45 and the label
                    // to the app name followed by " AUTH...". "RECONNECTING" and any state not
                    // listed keep the previous progress.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")){
                        progress = 0;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")){
                        progress = 15;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")){
                        progress = 30;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")){
                        progress = 45;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")){
                        progress = 60;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")){
                        progress = 75;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")){
                        progress = 90;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")){
                        progress = 100;
                    }else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")){

                    }
                    long_progress_view.setProgress(progress);

                    if (connectingText != null) {
                        connectingText.setText(getResources().getString(R.string.app_name) + " " + VpnStatus.currentState + "...");
                    }

                    OmLogger.logger.info("ConnectActivity", "Vpn status===" +VpnStatus.currentState);

                    // Runs on every CONNECTED callback; connected() only sets visibilities, so
                    // calling it again has no further effect.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");

                        connected();
                    }


                }
            });
        }
    }

    /**
     * Only switches between the connecting and connected layouts; notConnectedLayout is left as it
     * is.
     */
    public void connected() {
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
    }

    public void showConnectingLayout() {
        connectingLayout.setVisibility(View.VISIBLE);
        connectedLayout.setVisibility(View.GONE);
    }

    public void showconnectedLayout() {
        connected();
    }

    /**
     * The caller passes strings that are already formatted. Nothing happens when the fragment has
     * no activity, and a null argument leaves its label unchanged, so a caller can update just
     * some of the four values.
     */
    public void receiveTraffic(final String diffIn, final String diffOut, final String in, final String out) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (downloadSpeedText != null && diffIn != null) {
                        downloadSpeedText.setText(diffIn);
                    }
                    if (uploadSpeedText != null && diffOut != null) {
                        uploadSpeedText.setText(diffOut);
                    }
                    if (downloadVolumeText != null && in != null) {
                        downloadVolumeText.setText(in);
                    }
                    if (uploadVolumeText != null && out != null) {
                        uploadVolumeText.setText(out);
                    }

                }
            });
        }
    }
    /**
     * Reads mConn.service directly, so the connector must already be bound to a service. Nothing
     * happens when the state is 6; otherwise the VPN is stopped and ConnectActivity is told to
     * disconnect.
     */
    public void stopOpenconnect() {
        if (mConn.service.getConnectionState() != 6) {
            mConn.service.stopVPN();
            ((ConnectActivity) getActivity()).disconenctConnection(false);
        }
    }

    /**
     * The host activity must implement this interface; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void conenctionFragmentCancelConnection();

        void conenctionFragmentDisconnectConnection();
    }
}
