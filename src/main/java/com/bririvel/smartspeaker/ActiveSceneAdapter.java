/*
 * Binds one list row per speaker, keyed by IP address, and turns row taps and next/previous
 * requests into screen launches or playback commands. Rows live in two places: the ArrayAdapter's
 * own list and the static sceneMap keyed by IP. The row count and the IP that getView binds to a
 * position both follow the map's insertion order, so add, addAll, remove and clear update both
 * stores together. For each row, getView looks up the device node by IP to decide whether the row
 * is locked behind a security password and to show its registration status. It reloads album art
 * through the Picasso wrapper when the track or source has changed. The doNextPrevious methods
 * either drive a UPnP PlaybackHelper for sources 0, 2 and 12 or send a command through
 * LUCIControl, then post a message to the handler given to the constructor.
 */
package com.bririvel.smartspeaker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.LErrorHandeling.LibreError;
import com.bririvel.smartspeaker.Scanning.Constants;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.app.dlna.dmc.LocalDMSActivity;
import com.bririvel.smartspeaker.app.dlna.dmc.utility.PlaybackHelper;
import com.bririvel.smartspeaker.app.dlna.dmc.utility.UpnpDeviceManager;
import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.netty.BusProvider;
import com.bririvel.smartspeaker.nowplaying.NowPlayingActivity;
import com.bririvel.smartspeaker.util.LibreLogger;
import com.bririvel.smartspeaker.util.PicassoTrustCertificates;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.fourthline.cling.model.meta.RemoteDevice;

public class ActiveSceneAdapter extends ArrayAdapter<SceneObject> {
    /**
     * Intent extra keys used by this adapter when it starts other screens; SCENE_MAP carries an
     * ArrayList of IP strings in map order, not the map itself.
     */
    public static final String CURRENT_IPADDRESS = "current_ipaddress";
    public static final String SCENE_POSITION = "scene_position";

    /**
     * Message.what value posted to activehandler after a next/previous command so the handler can
     * show preparation for that IP.
     */
    public static final int PREPARATION_INIT = 119;
    /**
     * Static, so every adapter instance shares one map. Its key order is the row order: re-putting
     * an existing IP keeps that IP's original position.
     */
    public static LinkedHashMap<String, SceneObject> sceneMap = new LinkedHashMap<>();
    public static final String SCENE_MAP = "scene_map";
    Context context;
    /**
     * Receives the PREPARATION_INIT and ALEXA_NEXT_PREV_INIT messages built in doNextPrevious.
     */
    Handler activehandler;

    /**
     * Counts keys in the shared map without needing an adapter instance; any exception is
     * swallowed and reported as 0.
     */
    public static int getCountNumberofDevicesInAdapter() {
        try {
            return sceneMap.keySet().toArray().length;
        } catch (Exception ex) {
        }
        return 0;
    }

    public boolean checkSceneobjectIsPresentinList(String ipAddress) {
        return sceneMap.containsKey(ipAddress);
    }

    /**
     * Returns the live static map, not a copy, so callers see and can change the adapter's rows.
     */
    public LinkedHashMap getSceneMap() {
        return sceneMap;
    }

    public ActiveSceneAdapter(Context context, int resource, Handler activehandler) {
        super(context, resource);
        this.context = context;
        this.activehandler = activehandler;
    }

    @Override
    public int getCount() {
        // The count comes from the map, not from the ArrayAdapter list, so the ListView asks for
        // one row per distinct IP.
        try {
            return sceneMap.keySet().toArray().length;
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void add(SceneObject sceneObject) {
        // A second object with an IP already present replaces the map entry in place, but
        // super.add still appends it to the list.
        sceneMap.put(sceneObject.getIpAddress(), sceneObject);
        super.add(sceneObject);
    }

    @Override
    public void addAll(Collection<? extends SceneObject> sceneListCollection) {
        // The list gets the whole collection first; each object is then keyed by IP, and a later
        // duplicate IP overwrites an earlier one in the map.
        super.addAll(sceneListCollection);
        for (SceneObject sceneObject : sceneListCollection) {
            sceneMap.put(sceneObject.getIpAddress(), sceneObject);
        }
    }

    @Override
    public void insert(SceneObject object, int index) {
        super.insert(object, index);
    }

    @Override
    public void sort(Comparator<? super SceneObject> comparator) {
        super.sort(comparator);
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(notifyOnChange);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public SceneObject getItem(int position) {
        // Reads the ArrayAdapter list by index, while getView picks a row's IP from the map's key
        // order.
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not stay with a device when rows shift.
        return position;
    }

    @Override
    public int getPosition(SceneObject item) {
        return super.getPosition(item);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public void clear() {
        // After the old map is emptied, a fresh map replaces it, so a reference obtained earlier
        // from getSceneMap keeps pointing at the old, empty map.
        sceneMap.clear();
        super.clear();
        sceneMap = new LinkedHashMap<>();
    }

    /**
     * Per-row cache of views plus the state that lets getView skip album-art reloads when nothing
     * has changed.
     */
    public class Holder {
        TextView SceneName;
        ImageView albumArt;
        String ipaddress;
        /**
         * Source seen on the last bind of this row; it starts at 0 and is compared to detect a
         * source switch.
         */
        int previousSourceIndex;
        /**
         * The "-1" start value differs from any real track name, so the first bind loads album
         * art.
         */
        String currentTrackName = "-1";
        RelativeLayout playingLayout;
        LinearLayout mainLayout;
        TextView dect_reg, dect_reg1;
        LinearLayout dect_layout;
        ProgressBar preparationProgressBar;
        TextView availTxt;
    }

    @Override
    public void remove(SceneObject sceneObject) {
        LibreLogger.d(this, "ActiveSceneList: Device has been removed");
        // Removes the IP from the map only if it is present, then removes the object from the list
        // in either case.
        if (checkSceneobjectIsPresentinList(sceneObject.getIpAddress())) {
            sceneMap.remove(sceneObject.getIpAddress());
        }
        super.remove(sceneObject);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View vi = convertView;
        final Holder holder;
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row only when the ListView has no recycled view, and stores the
            // holder as the view's tag for reuse.
            vi = inflater.inflate(R.layout.scenes_listview_layout, null);
            holder = new Holder();
            holder.playingLayout = vi.findViewById(R.id.playing_layout);
            holder.dect_reg = vi.findViewById(R.id.dect_reg);
            holder.dect_reg1 = vi.findViewById(R.id.dect_reg_1);
            holder.albumArt = vi.findViewById(R.id.albumart);
            holder.SceneName = vi.findViewById(R.id.name);
            holder.availTxt = vi.findViewById(R.id.availTxt);
            holder.dect_layout = vi.findViewById(R.id.dect_layout);
            holder.preparationProgressBar = vi.findViewById(R.id.progress_loader);
            holder.ipaddress = (String) sceneMap.keySet().toArray()[position];
            holder.currentTrackName = "-1";
            holder.mainLayout = vi.findViewById(R.id.mainLayout);
            vi.setTag(holder);
        } else {
            holder = (Holder) vi.getTag();
        }
        // Set again on every bind because a recycled view may have shown a different position
        // before.
        holder.ipaddress = (String) sceneMap.keySet().toArray()[position];

        // Captured as a final value, so the click listeners set below act on the node state seen
        // at this bind, not at tap time.
        final LSSDPNodes mNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(holder.ipaddress);
        // Only a locked row opens the password screen; a recycled row drops its earlier device's.
        holder.mainLayout.setOnClickListener(null);
        // A pass key of "0" or "1" marks the row as open. A pass key containing "2" needs the
        // stored password for this MAC to match the node's pass value, ignoring case. Without a
        // match, the row turns grey, shows availTxt, and a tap opens the password screen.
        if (mNode != null && mNode.getPassKeyValue() != null) {

            if (mNode.getPassKeyValue().equalsIgnoreCase("0") || mNode.getPassKeyValue().equalsIgnoreCase("1")) {
                holder.mainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner));
                holder.availTxt.setVisibility(View.GONE);

            } else if (mNode.getPassKeyValue().contains("2")) {

                // No saved password entry for this MAC yet, so the row is treated as locked.
                if (!SharedPreferenceUtils.getSecurityPasswordList(context).containsKey(mNode.getMacID())) {
                    holder.mainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_lightgrey));
                    Log.d("rounded_lightgrey","in the first loop"+mNode.getFriendlyname());
                    holder.availTxt.setVisibility(View.VISIBLE);
                    holder.dect_layout.setClickable(false);
                    holder.playingLayout.setClickable(false);
                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                        }

                    });
                } else {
                    // A saved entry exists; the row unlocks only if its password equals the node's
                    // current pass value, ignoring case.
                    if (SharedPreferenceUtils.getSecurityPasswordList(context).get(mNode.getMacID()).getSecurityPassword()
                            .equalsIgnoreCase(mNode.getPassValue())) {
                        holder.mainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner));
                        holder.availTxt.setVisibility(View.GONE);
                    } else {
                        holder.mainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_lightgrey));
                        Log.d("rounded_lightgrey","in the second loop"+mNode.getFriendlyname());

                        holder.availTxt.setVisibility(View.VISIBLE);
                        holder.dect_layout.setClickable(false);
                        holder.playingLayout.setClickable(false);
                        holder.mainLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                            }
                        });
                    }
                }
            }
        }

        if (mNode != null && mNode.getLinkedStatus() != null && mNode.getRegistered() != null) {
            // Shows the noLink text only for a device that is registered but not linked; any other
            // combination clears the text.
            if (!mNode.getLinkedStatus() && mNode.getRegistered()) {
                holder.dect_reg1.setVisibility(View.VISIBLE);
                holder.dect_reg1.setText(context.getResources().getString(R.string.noLink));
            } else {
                holder.dect_reg1.setText("");
            }
        }
        if (mNode != null && holder.ipaddress != null && mNode.getStatus() != null) {

            Log.d("DectActive", " status: " + mNode.getStatus());

            // Maps the status string to the registration text: "2:0" and "3:0" show notRegistered
            // and clear the second line, "3:1" to "3:5" append INT1 to INT5, and "3:6" shows
            // registered. Any other value leaves the earlier text in place.
            switch (mNode.getStatus()) {
                case "2:0":
                    holder.dect_reg.setText(context.getResources().getString(R.string.notRegistered));
                    holder.dect_reg1.setText("");
                    break;
                case "3:0":
                    holder.dect_reg.setText(context.getResources().getString(R.string.notRegistered));
                    holder.dect_reg1.setText("");
                    break;
                case "3:1":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registeredAs) + " INT1");
                    break;
                case "3:2":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registeredAs) + " INT2");
                    break;
                case "3:3":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registeredAs) + " INT3");
                    break;
                case "3:4":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registeredAs) + " INT4");
                    break;
                case "3:5":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registeredAs) + " INT5");
                    break;
                case "3:6":
                    holder.dect_reg.setText(context.getResources().getString(R.string.registered));
                    break;
            }
        }
        Log.d("Corvin", "final list:  == size: " + SharedPreferenceUtils.getSecurityPasswordList(context).size());

        // Applies the same lock rules at tap time: an open or keyless node opens
        // TelephonicInformation with the IP and the registration text currently shown, a locked
        // node opens the password screen, and a null node does nothing.
        holder.dect_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mNode != null) {
                    if (mNode.getPassKeyValue() != null) {
                        if (mNode.getPassKeyValue().equalsIgnoreCase("0") || mNode.getPassKeyValue().equalsIgnoreCase("1")) {
                            context.startActivity(new Intent(context, TelephonicInformation.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra("registerDevice", holder.dect_reg.getText()));
                        } else if (mNode.getPassKeyValue().contains("2")) {

                            if (!SharedPreferenceUtils.getSecurityPasswordList(context).containsKey(mNode.getMacID())) {
                                context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                            } else {
                                if (SharedPreferenceUtils.getSecurityPasswordList(context).get(mNode.getMacID()).getSecurityPassword()
                                        .equalsIgnoreCase(mNode.getPassValue())) {
                                    context.startActivity(new Intent(context, TelephonicInformation.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra("registerDevice", holder.dect_reg.getText()));

                                } else {
                                    context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                                }
                            }
                        }
                    } else {
                        // A node with no pass key skips the lock check entirely.
                        context.startActivity(new Intent(context, TelephonicInformation.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra("registerDevice", holder.dect_reg.getText()));
                    }

                }
            }
        });

        // Opens NowPlayingActivity for an open row, passing this row's IP, the position, and every
        // IP in map order. Locked rows go to the password screen instead.
        holder.playingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mNode != null) {
                    if (mNode.getPassKeyValue() != null) {
                        if (mNode.getPassKeyValue().equalsIgnoreCase("0") || mNode.getPassKeyValue().equalsIgnoreCase("1")) {

                            // If the map has emptied since this row was bound, the tap only
                            // refreshes the list instead of opening a screen.
                            if (sceneMap.size() > 0) {
                                ArrayList<String> ipAddressList = new ArrayList<>();
                                for (String ipadress : sceneMap.keySet()) {
                                    ipAddressList.add(ipadress);
                                }

                                // The IP list lets the next screen page between devices in the
                                // same order as the rows, e.g. keys A, B, C with position 1 start
                                // on B.
                                context.startActivity(new Intent(context, NowPlayingActivity.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra(SCENE_MAP, ipAddressList).putExtra(SCENE_POSITION, position));
                            } else {
                                notifyDataSetChanged();
                            }
                        } else if (mNode.getPassKeyValue().contains("2")) {

                            if (!SharedPreferenceUtils.getSecurityPasswordList(context).containsKey(mNode.getMacID())) {
                                context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                            } else {
                                if (SharedPreferenceUtils.getSecurityPasswordList(context).get(mNode.getMacID()).getSecurityPassword()
                                        .equalsIgnoreCase(mNode.getPassValue())) {

                                    if (sceneMap.size() > 0) {
                                        ArrayList<String> ipAddressList = new ArrayList<>();
                                        for (String ipadress : sceneMap.keySet()) {
                                            ipAddressList.add(ipadress);
                                        }

                                        context.startActivity(new Intent(context, NowPlayingActivity.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra(SCENE_MAP, ipAddressList).putExtra(SCENE_POSITION, position));
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                } else {
                                    context.startActivity(new Intent(context, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", holder.ipaddress));
                                }
                            }
                        }
                    } else if (mNode.getPassKeyValue() == null) {
                        // A keyless node opens NowPlayingActivity without the IP list.
                        context.startActivity(new Intent(context, NowPlayingActivity.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra(SCENE_POSITION, position));
                    }

                } else {

                // When no node is known for the IP, the tap falls back to the unlocked behaviour.
                if (sceneMap.size() > 0) {
                    ArrayList<String> ipAddressList = new ArrayList<>();
                    for (String ipadress : sceneMap.keySet()) {
                        ipAddressList.add(ipadress);
                    }

                    context.startActivity(new Intent(context, NowPlayingActivity.class).putExtra(CURRENT_IPADDRESS, holder.ipaddress).putExtra(SCENE_MAP, ipAddressList).putExtra(SCENE_POSITION, position));
                } else {
                    notifyDataSetChanged();
                }
            }
            }
        });

        // Any exception while filling the name and art, such as a null scene object, is printed,
        // and the row keeps whatever it showed before.
        try {

            String sceneIpAddress = (String) sceneMap.keySet().toArray()[position];
            SceneObject sceneObject = sceneMap.get(sceneIpAddress);
            LibreLogger.d(this, "Scene Ipaddress " + sceneIpAddress + "Scene Ipaddressss" + sceneObject.getIpAddress());
            LibreLogger.d(this, "Scene Ipaddress " + sceneObject.getSceneName());
            if (holder.currentTrackName == null) {
                // Guards the equalsIgnoreCase comparison on currentTrackName below.
                holder.currentTrackName = "";
            }
            if (sceneObject != null) {
                // A missing name or the literal text "NULL" leaves the previous name in the
                // TextView.
                if (sceneObject.getSceneName() != null && !sceneObject.getSceneName().equalsIgnoreCase("NULL")) {
                    holder.SceneName.setText(sceneObject.getSceneName());
                }
            }
            if (sceneObject != null) {
                 // Art is redrawn only for sources other than 14, 19 and 24, and only when the
                 // track name differs from the cached one or the source index changed. For
                 // example, if the cached track is "A" on source 2 and the new bind has "A" on
                 // source 4, the source check triggers the reload.
                 if (sceneObject.getCurrentSource() != 14 && sceneObject.getCurrentSource() != 19 && sceneObject.getCurrentSource() != 24 && holder.currentTrackName != null && sceneObject.getTrackName() != null && (!(holder.currentTrackName.equalsIgnoreCase(sceneObject.getTrackName())) || holder.previousSourceIndex != sceneObject.getCurrentSource())) {
                    holder.currentTrackName = sceneObject.getTrackName();
                    // "coverart.jpg" means the device serves the art itself, so the URL is built
                    // from the device IP and the cached image is dropped when the track changed.
                    if (sceneObject.getAlbum_art() != null && sceneObject.getAlbum_art().equalsIgnoreCase("coverart.jpg")) {
                        String url = "http://" + sceneObject.getIpAddress() + "/coverart.jpg";
                        boolean success = mInvalidateTheAlbumArt(sceneObject, url);
                        LibreLogger.d(this, "Invalidated the URL " + url + " Status " + success);
                        PicassoTrustCertificates.getInstance(context)
                                .load(url)
                                .placeholder(R.mipmap.album_art)
                                .error(R.mipmap.album_art)
                                .into(holder.albumArt);
                    } else if (sceneObject.getAlbum_art() == null || "".equals(sceneObject.getAlbum_art().trim())) {
                        // With no art URL, source 28 gets its own default image and every other
                        // source gets the generic one.
                        if (sceneObject.getCurrentSource() == 28) {
                            holder.albumArt.setImageDrawable(context.getResources().getDrawable(R.mipmap.amazon_album_art));
                        } else {
                            holder.albumArt.setImageDrawable(context.getResources().getDrawable(R.mipmap.album_art));
                        }
                    } else {
                        {
                            // Any other value is used as the art URL directly, with the same cache
                            // invalidation as the device-served case.
                            String url = sceneObject.getAlbum_art();
                            boolean success = mInvalidateTheAlbumArt(sceneObject, url);
                            LibreLogger.d(this, "Invalidated the URL " + url + " Status " + success);
                            if (url.trim().equalsIgnoreCase("")) {

                            } else {
                                PicassoTrustCertificates.getInstance(context)
                                        .load(url)
                                        .placeholder(R.mipmap.album_art)
                                        .error(R.mipmap.album_art)
                                        .into(holder.albumArt);
                            }
                        }
                    }
                }
                else {
                     // The unchanged-track path still reloads art for source 28 whenever it has an
                     // art URL, and shows the default art for sources 14, 19 and 24.
                     if(sceneObject.getCurrentSource() ==28)
                     {
                         if(sceneObject.getAlbum_art()!=null)
                         {
                             PicassoTrustCertificates.getInstance(context)
                                     .load(sceneObject.getAlbum_art())
                                     .placeholder(R.mipmap.album_art)
                                     .error(R.mipmap.album_art)
                                     .into(holder.albumArt);
                         }
                         else
                         {
                             holder.albumArt.setImageDrawable(context.getResources().getDrawable(R.mipmap.amazon_album_art));
                         }
                     }
                     else if (sceneObject.getCurrentSource() == 14 || sceneObject.getCurrentSource() == 19 || sceneObject.getCurrentSource() == 24)
                     {
                         // These sources have no art: the row shows the default, not art it showed before.
                         PicassoTrustCertificates.getInstance(context)
                                 .load(R.mipmap.album_art).into(holder.albumArt);
                     }
               }
            }
            // Recorded last so that the next bind of this row can detect a source switch.
            holder.previousSourceIndex = sceneObject.getCurrentSource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
if(position == getCount())
{
    notifyDataSetChanged();
}
        return vi;
    }

    /**
     * True for source 0, or for source 2 when ScanningHandler reports that the source screen
     * should be launched for this scene.
     */
    private boolean isActivePlayistNotAvailable(SceneObject mSceneObject) {
        if (mSceneObject.getCurrentSource() == 0) {
            return true;
        }
        if (mSceneObject.getCurrentSource() == 2 && ScanningHandler.getInstance().ToBeNeededToLaunchSourceScreen(mSceneObject)) {
            return true;
        }
        return false;
    }

    /**
     * Posts a no-active-playlist error on the event bus, then opens the sources screen with the IP
     * and the source number as a string.
     */
    private void gotoSourcesOption(String ipaddress, int currentSource) {
        Intent intent = new Intent(context, SourcesOptionActivity.class);
        intent.putExtra(CURRENT_IPADDRESS, ipaddress);
        intent.putExtra("current_source", "" + currentSource);
        LibreError libreError = new LibreError("",context.getString(R.string.no_active_playlist),1);
        BusProvider.getInstance().post(libreError);
        context.startActivity(intent);
}

    /**
     * Returns false when no UPnP renderer is known for the IP; otherwise it returns
     * ScanningHandler's answer for the scene.
     */
    private boolean isLocalDMR(SceneObject item) {
        RemoteDevice dmr = UpnpDeviceManager.getInstance().getRemoteDMRDeviceByIp(item.getIpAddress());
        if (null != dmr) {
            boolean isPlaying = ScanningHandler.getInstance().ToBeNeededToLaunchSourceScreen(item);
            LibreLogger.d(this, " local DMR is playing" + isPlaying);
            return isPlaying;
        }
        return false;
    }

    /**
     * Compares the scene's previous track name with its current one. On a change, it drops the URL
     * from the Picasso cache and records the new name both here and on the central repository's
     * copy, so the next call for the same track returns false and keeps the cached image. The
     * previous track name must not be null.
     */
    private boolean mInvalidateTheAlbumArt(SceneObject sceneObject, String url) {

        if (!sceneObject.getmPreviousTrackName().equalsIgnoreCase(sceneObject.getTrackName())) {
            PicassoTrustCertificates.getInstance(context).invalidate(url);
            sceneObject.setmPreviousTrackName(sceneObject.getTrackName());
            SceneObject centralSceneObject = ScanningHandler.getInstance().getSceneObjectFromCentralRepo(sceneObject.getIpAddress());
            if (centralSceneObject != null) {
                centralSceneObject.setmPreviousTrackName(sceneObject.getTrackName());
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up by IP in the shared map; returns null for an IP that has no row.
     */
    public SceneObject getSceneObjectFromAdapter(String ipAddress) {
        return sceneMap.get(ipAddress);
    }

    /**
     * Returns true once a skip command has been issued and false when it was refused or no
     * renderer matched.
     */
    boolean doNextPrevious(boolean isNext, SceneObject item) {

        // Sources 0, 2 and 12 are played through the app's UPnP playback helper; every other
        // source is skipped by a command to the device.
        if (item.getCurrentSource() == 2 || item.getCurrentSource() == 0 || item.getCurrentSource() == 12) {

            RemoteDevice dmr = UpnpDeviceManager.getInstance().getRemoteDMRDeviceByIp(item.getIpAddress());
            if (null != dmr) {
                // The renderer's UDN is the key into LibreApplication.PLAYBACK_HELPER_MAP.
                String udn = dmr.getIdentity().getUdn().toString();
                PlaybackHelper playerHelper = LibreApplication.PLAYBACK_HELPER_MAP.get(udn);
                // No helper, no media server helper, or a play URL that does not contain the app's
                // local IP means there is no playlist the app can step through.
                if (playerHelper == null || playerHelper.getDmsHelper() == null
                        || (item != null && !item.getPlayUrl().contains(LibreApplication.LOCAL_IP))) {
                    Toast.makeText(context, "No active playlist,\nPlease select a song to play"
                            , Toast.LENGTH_SHORT).show();
                    // On an SSID containing "DIRECT-LB" the user is sent to the local media
                    // browser; otherwise the user goes to the sources screen.
                    if (LibreApplication.activeSSID.contains("DIRECT-LB")) {
                        Intent intent = new Intent(context, LocalDMSActivity.class);
                        intent.putExtra("isLocalDeviceSelected", true);
                        intent.putExtra(CURRENT_IPADDRESS, item.getIpAddress());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, SourcesOptionActivity.class);
                        intent.putExtra(CURRENT_IPADDRESS, item.getIpAddress());
                        intent.putExtra("current_source", "" + item.getCurrentSource());
                        context.startActivity(intent);
                    }
                    return false;
                }

                if (isNext)
                    playerHelper.playNextSong(1);
                else
                    playerHelper.playNextSong(-1);

                if (item.getCurrentSource() != 19) {
                    // Builds the PREPARATION_INIT message with the IP in the bundle; source 19 is
                    // the only case that sends no message.
                    Message mesg = new Message();
                    mesg.what = PREPARATION_INIT;
                    Bundle b = new Bundle();
                    b.putString("ipAddress", item.getIpAddress());
                    mesg.setData(b);
                    activehandler.sendMessage(mesg);
                }
                return true;
            }
        } else {
            // A new LUCIControl is created per call for the item's IP.
            LUCIControl controller = new LUCIControl(item.getIpAddress());

            if (item.getCurrentSource() == 21) {
                String trackName = item.getTrackName();
                // A track name containing the skip-disabled marker blocks only the next action;
                // previous is still sent.
                if (isNext && trackName != null && trackName.contains("skipdisabled:;:")) {

                    Toast.makeText(context, "Activate Deezer Premium+ from your computer"
                            , Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (isNext) {
                // Command 40 with NEXT or PREV, sent as a SET.
                controller.SendCommand(40, "NEXT", CommandType.SET);
            } else {
                controller.SendCommand(40, "PREV", CommandType.SET);
            }

            if (item.getCurrentSource() != 19) {
                Message mesg = new Message();
                // Source 28 posts ALEXA_NEXT_PREV_INIT instead of PREPARATION_INIT, so the handler
                // can tell the two cases apart.
                if (item.getCurrentSource() == 28) {
                    mesg.what = Constants.ALEXA_NEXT_PREV_INIT;
                } else {
                    mesg.what = PREPARATION_INIT;
                }

                Bundle b = new Bundle();
                b.putString("ipAddress", item.getIpAddress());
                mesg.setData(b);
                activehandler.sendMessage(mesg);

            }
            return true;
        }
        return false;
    }

    /**
     * Variant used with a priority flag. In priority mode a missing playlist counts as handled and
     * returns true silently. For sources other than 0, 2 and 12 it returns true without sending
     * any command, and it returns false only when no renderer matches or the playlist is missing
     * outside priority mode.
     */
    public boolean doNextPrevious(boolean isNext, SceneObject item, boolean isPriority) {

        if (item.getCurrentSource() == 2 || item.getCurrentSource() == 0 || item.getCurrentSource() == 12) {

            RemoteDevice dmr = UpnpDeviceManager.getInstance().getRemoteDMRDeviceByIp(item.getIpAddress());
            if (null != dmr) {
                String udn = dmr.getIdentity().getUdn().toString();
                PlaybackHelper playerHelper = LibreApplication.PLAYBACK_HELPER_MAP.get(udn);
                if (playerHelper == null || playerHelper.getDmsHelper() == null
                        || (item != null && !item.getPlayUrl().contains(LibreApplication.LOCAL_IP))) {
                    if (isPriority) {
                        return true;
                    }
                    Toast.makeText(context, "No active playlist,\nPlease select a song to play"
                            , Toast.LENGTH_SHORT).show();
                    if (LibreApplication.activeSSID.contains("DIRECT-LB")) {
                        Intent intent = new Intent(context, LocalDMSActivity.class);
                        intent.putExtra("isLocalDeviceSelected", true);
                        intent.putExtra(CURRENT_IPADDRESS, item.getIpAddress());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, SourcesOptionActivity.class);
                        intent.putExtra(CURRENT_IPADDRESS, item.getIpAddress());
                        intent.putExtra("current_source", "" + item.getCurrentSource());
                        context.startActivity(intent);
                    }
                    return false;
                }

                if (isNext)
                    playerHelper.playNextSong(1);
                else {
                    // Divides the seek position by 1000 and compares the result with 5: 3200 gives
                    // 3.2, which moves back one track with -1, while 7000 gives 7.0, which passes
                    // 0 instead.
                    float position = item.getCurrentPlaybackSeekPosition() / 1000f;
                    Log.d("Current Duration ", "Duration = " + position);
                    if (position < 5.0f)
                        playerHelper.playNextSong(-1);
                    else
                        playerHelper.playNextSong(0);
                }

                if (item.getCurrentSource() != 19) {
                    Message mesg = new Message();
                    mesg.what = PREPARATION_INIT;
                    Bundle b = new Bundle();
                    b.putString("ipAddress", item.getIpAddress());
                    mesg.setData(b);
                    activehandler.sendMessage(mesg);
                }
                return true;
            }

        } else {
            // Unlike the two-argument method, this variant sends nothing for other sources and
            // only reports success.
            return true;
        }
        return false;
    }
}
