/*
 * Shows one speaker's scene from the central repo. onCreate picks the IP, and onResume registers
 * for device events and draws. Each LUCI message from that IP redraws from the repo, which
 * NettyClientHandler updates before posting the message. onPause unregisters, so no redraws happen
 * while the screen is hidden.
 */
package com.bririvel.smartspeaker.nowplaying;

import android.os.Bundle;
import android.widget.TextView;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.ActiveSceneAdapter;
import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;

import java.util.ArrayList;

/**
 * Shows the scene at SCENE_POSITION of the SCENE_MAP IP list, or the CURRENT_IPADDRESS scene when
 * the list is missing.
 */
public class NowPlayingActivity extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner {
    private String ipAddress;
    private TextView nameTxt, trackTxt, sourceTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        nameTxt = findViewById(R.id.now_playing_name);
        trackTxt = findViewById(R.id.now_playing_track);
        sourceTxt = findViewById(R.id.now_playing_source);
        // CURRENT_IPADDRESS is the default, and a valid list position overrides it.
        ipAddress = getIntent().getStringExtra(ActiveSceneAdapter.CURRENT_IPADDRESS);
        ArrayList<String> ipList = (ArrayList<String>) getIntent().getSerializableExtra(ActiveSceneAdapter.SCENE_MAP);
        int position = getIntent().getIntExtra(ActiveSceneAdapter.SCENE_POSITION, -1);
        // Position defaults to -1, so a missing extra or an out-of-range index keeps the
        // CURRENT_IPADDRESS value. With a list of 2, position 2 is ignored.
        if (ipList != null && position >= 0 && position < ipList.size()) {
            ipAddress = ipList.get(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForDeviceEvents(this);
        // Redraws on every resume, since the scene may have changed while the screen was paused.
        showScene();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterForDeviceEvents();
    }

    private void showScene() {
        SceneObject scene = ScanningHandler.getInstance().getSceneObjectFromCentralRepo(ipAddress);
        if (scene == null) {
            // An unknown scene shows only the IP; the track and source views keep whatever they
            // already showed.
            nameTxt.setText(ipAddress);
            return;
        }
        nameTxt.setText(scene.getSceneName());
        trackTxt.setText(scene.getTrackName());
        sourceTxt.setText("Source " + scene.getCurrentSource());
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        // The sender IP is matched ignoring case, and messages from other speakers are ignored.
        if (ipAddress != null && ipAddress.equalsIgnoreCase(nettyData.getRemotedeviceIp())) {
            showScene();
        }
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {
    }

    @Override
    public void deviceGotRemoved(String ip) {
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {
    }
}
