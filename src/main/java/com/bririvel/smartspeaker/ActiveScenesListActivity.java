/*
 * Shows each scene in ScanningHandler's central repo as one ActiveSceneAdapter row, renamed to its
 * node's friendly name from LSSDPNodeDB. refreshScenes is the one routine that syncs the rows. It
 * runs on resume and on each bus event relayed while the listener is registered, which is between
 * onResume and onPause. It also runs from the handler when the adapter reports a next/previous
 * request. onCreate first starts or rebinds the discovery server through initiateServices, then
 * empties the static scene map before attaching the adapter.
 */
package com.bririvel.smartspeaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.Network.SacActivityScreenForLaunchWifiSettings;
import com.bririvel.smartspeaker.Scanning.Constants;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.util.ArrayList;

/**
 * The launcher: one row per discovered speaker (the central scene repo, named after the speaker),
 * and the entry to speaker setup.
 */
public class ActiveScenesListActivity extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner {
    private ActiveSceneAdapter adapter;
    /**
     * Shown only while the adapter has no rows, and set at the end of every refresh.
     */
    private TextView noSpeakers;

    /**
     * A Handler built with no Looper uses the thread that builds it, here the main thread, so
     * refreshScenes called from handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sent by the adapter after a next/previous request for the speaker at "ipAddress".
            if (msg.what == ActiveSceneAdapter.PREPARATION_INIT || msg.what == Constants.ALEXA_NEXT_PREV_INIT) {
                // The adapter puts the speaker's IP in the message data under "ipAddress". It is
                // only logged: the refresh covers every scene anyway.
                LibreLogger.d(this, "Next/previous sent to " + msg.getData().getString("ipAddress"));
                refreshScenes();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_scenes_list);
        ((LibreApplication) getApplication()).initiateServices();
        noSpeakers = findViewById(R.id.no_speakers);
        // The handler is given to the adapter so that its next/previous buttons can post
        // PREPARATION_INIT back to this screen.
        adapter = new ActiveSceneAdapter(this, R.layout.scenes_listview_layout, handler);
        // The adapter's scene map is static: empty it so it matches this adapter's own list.
        adapter.clear();
        ((ListView) findViewById(R.id.active_scenes_list)).setAdapter(adapter);
        // Speaker setup starts from SacActivityScreenForLaunchWifiSettings.
        Button setupSpeaker = findViewById(R.id.setup_speaker);
        setupSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActiveScenesListActivity.this, SacActivityScreenForLaunchWifiSettings.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onPause means bus events change the rows only while
        // this screen is in front.
        registerForDeviceEvents(this);
        refreshScenes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterForDeviceEvents();
    }

    /** Brings the rows in step with the central repo, each scene named after its speaker. */
    private void refreshScenes() {
        // Runs in two passes: add or rename scenes from the repo, then drop rows whose IP is no
        // longer in the repo.
        ScanningHandler scanningHandler = ScanningHandler.getInstance();
        // Walks a copy of the repo's values, so the loop is unaffected if the repo changes while
        // it runs.
        for (SceneObject scene : new ArrayList<>(scanningHandler.getSceneObjectFromCentralRepo().values())) {
            LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(scene.getIpAddress());
            // With no known node or name, the scene keeps the name it already has.
            if (node != null && node.getFriendlyname() != null) {
                scene.setSceneName(node.getFriendlyname());
            }
            // Compares by reference, so a scene already shown is not added again, while a new
            // object stored for the same IP is still passed to add.
            if (adapter.getSceneObjectFromAdapter(scene.getIpAddress()) != scene) {
                adapter.add(scene);
            }
        }
        // Walks a copy of the keys, so the loop is unaffected if removing a row changes sceneMap.
        for (String ip : new ArrayList<>(ActiveSceneAdapter.sceneMap.keySet())) {
            if (!scanningHandler.isIpAvailableInCentralSceneRepo(ip)) {
                adapter.remove(adapter.getSceneObjectFromAdapter(ip));
            }
        }
        // One notify after both passes redraws the list once.
        adapter.notifyDataSetChanged();
        noSpeakers.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {
        // The bus brings the node before discovery stores its scene; store a named one then.
        ScanningHandler scanningHandler = ScanningHandler.getInstance();
        // Only an absent IP gets a new scene, with an empty track and source 0, so a scene that
        // discovery already stored keeps its track and source.
        if (!scanningHandler.isIpAvailableInCentralSceneRepo(node.getIP())) {
            scanningHandler.putSceneObjectToCentralRepo(node.getIP(), new SceneObject(node.getFriendlyname(), "", 0, node.getIP()));
        }
        refreshScenes();
    }

    @Override
    public void deviceGotRemoved(String ip) {
        // The row goes at once, but the refresh that follows adds it back if the central repo
        // still holds that IP.
        SceneObject scene = adapter.getSceneObjectFromAdapter(ip);
        if (scene != null) {
            adapter.remove(scene);
        }
        refreshScenes();
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        // Every LUCI message from any speaker triggers a full refresh.
        refreshScenes();
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {
        // Clearing first means the refresh rebuilds every row from the repo.
        adapter.clear();
        refreshScenes();
    }
}
