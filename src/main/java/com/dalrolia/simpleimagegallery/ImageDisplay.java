/*
 * Lets the user pick photos or videos, serves the chosen file from a local HTTP server and asks
 * the device at device_ip to load it over port 8060. onCreate reads the intent extras, builds the
 * cast URL prefix for the media type and launches the system picker; the picker result opens
 * pictureBrowserFragment with this activity as listener. Each selection reaches onImageSelected,
 * which converts photos to JPEG, then startMediaServer replaces the shared static server and calls
 * castRequest with that server's URL. The stop button and onPause stop the server, and the stop
 * button also sends a Home keypress before closing.
 */
package com.dalrolia.simpleimagegallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolia.simpleimagegallery.CastServer.AndroidLocalServerOLD;
import com.dalrolia.simpleimagegallery.fragments.pictureBrowserFragment;
import com.dalrolia.simpleimagegallery.utils.ImageSelectionListener;
import com.dalrolia.simpleimagegallery.utils.MarginDecoration;
import com.dalrolia.simpleimagegallery.utils.pictureFacer;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import linc.com.heifconverter.HeifConverter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own ImageSelectionListener, so selections made in the browser fragment come back to
 * onImageSelected here.
 */
public class ImageDisplay extends BaseActivity implements ImageSelectionListener {

    private static final String TAG = "ImageDisplayTAG";
    /**
     * Read and cleared by CommandUtils when a command finds the device disconnected.
     */
    public static boolean isCastCloseClicked = false;
    TextView folderName;
    String foldePath;
    ArrayList<pictureFacer> allpictures;
    ArrayList<pictureFacer> allVideos;
    RecyclerView imageRecycler;
    /**
     * Static, so one server reference is shared by all instances of this activity and outlives
     * finish(); startMediaServer, the stop button and onPause each stop it before it is replaced
     * or left behind.
     */
    static AndroidLocalServerOLD server;
    ImageSelectionListener imageSelectionListener;
    /**
     * 1 means photo and 2 video, read from the media_type extra with 0 when absent; it chooses
     * both the picker filter and the form of the cast URL.
     */
    int mediaType;
    ImageView stop_btn;
    /**
     * Prefix of the cast request URL, built once in onCreate; castRequest appends a timestamp to
     * it and then sets u.
     */
    String ROKU_BASE_URL = null;
    /**
     * This device's Wi-Fi IPv4 address in dotted form, embedded in the URLs the remote device
     * fetches from.
     */
    String LOCAL_IP;
    String deviceIP;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia;
    private TextView titleHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        // Lets the content lay out behind the system bars while keeping the insets stable when the
        // bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        imageSelectionListener = ImageDisplay.this;
        folderName = findViewById(R.id.foldername);
        imageRecycler = findViewById(R.id.recycler);
        stop_btn = findViewById(R.id.stop_btn);
        titleHeader = findViewById(R.id.titleHeader);
        deviceIP = getIntent().getStringExtra("device_ip");
        mediaType = getIntent().getIntExtra("media_type", 0);
        LOCAL_IP = getLocalIPAddress();
        Log.d(TAG, "onCreate:<---Roku IP---> " + deviceIP + "<---Local IP--->" + LOCAL_IP);
        allpictures = new ArrayList<>();
        allVideos = new ArrayList<>();
        imageRecycler.addItemDecoration(new MarginDecoration(this));
        imageRecycler.hasFixedSize();

/*
        --Get Roku URL according to media type
        --1 indicates media type photo
        --2 indicates media type video
        * */
        if (mediaType == 1){
            titleHeader.setText(getResources().getString(R.string.cast_photo));
            ROKU_BASE_URL = "http://" + deviceIP + ":8060/input/15985?t=p&tr=crossfade&h=a&u=" + "http" + "%3A%2F%2F"
                    + LOCAL_IP + "%3A8080%2F";
        }else {
            titleHeader.setText(getResources().getString(R.string.cast_video));
            // castRequest sets u to the server's URL; the timestamp it appends lands after k=a%2F.
            ROKU_BASE_URL = "http://" + deviceIP + ":8060/input/15985?t=v&h=a&u=" + "http" + "%3A%2F%2F"
                    + LOCAL_IP + "%3A8080&videoformat=mp4&k=a%2F";
        }

        // Stops the local server first so the file is no longer served, then asks the device to go
        // Home; keyPressCommand only enqueues its call, so vibration and finish() run without
        // waiting for the reply.
        stop_btn.setOnClickListener(v->{
            if (server!=null){
                server.stop();
            }
            keyPressCommand();
            startVibration(this);
            finish();
        });


        // Registered in onCreate, before the activity is started, because the activity result API
        // does not allow registering once the activity is started.
        pickMultipleMedia =
                registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new ActivityResultCallback<List<Uri>>() {
                    @Override
                    public void onActivityResult(List<Uri> uris) {
                            // The contract returns an empty list when the user backs out of the
                            // picker, so the activity closes instead of showing an empty browser.
                            if(!uris.isEmpty()) {
                                Log.d(TAG, "Number of items selected: " + uris.size());
                                for (Uri uri : uris) {
                                    // Each Uri gets its own pictureFacer holding a one-element Uri
                                    // list, appended to allpictures; picking three files yields
                                    // three entries.
                                    pictureFacer pictureFacer = new pictureFacer();
                                    List<Uri> imageList = new ArrayList<>();
                                    imageList.add(uri);
                                    pictureFacer.setImageUriList(imageList);
                                    allpictures.add(pictureFacer);
                                }
                                Log.d(TAG, "onActivityResult:<---Selected Uri List--->" + allpictures);
                                // Opens the browser at index 0 with this activity as its listener;
                                // adding it to the back stack lets a back press pop it.
                                pictureBrowserFragment browserFragment = pictureBrowserFragment.newInstance(allpictures,0,ImageDisplay.this);
                                browserFragment.setEnterTransition(new Fade());
                                browserFragment.setExitTransition(new Fade());
                                getSupportFragmentManager().
                                        beginTransaction().
                                        add(R.id.imageDisplayFragmentContainer,browserFragment).
                                        addToBackStack(null).
                                        commit();
                            } else {
                                Log.d(TAG, "No media selected");
                                finish();
                            }
                    }
                });
        openImageVideoPicker(mediaType);
        handleBackPressEvent();
    }

    /**
     * Values other than 1 and 2 fall back to the image-only picker, the same request as mediaType
     * 1.
     */
    private void openImageVideoPicker(int mediaType) {
        if (mediaType ==1){
            pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else if (mediaType == 2) {
            pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                    .build());
        }else {
            pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    }

    /**
     * Does nothing when activity or imagePath is null. For photos the stream is re-encoded to JPEG
     * at quality 80 and the converted file is served; for any other media type imagePath is served
     * unchanged.
     */
    @Override
    public void onImageSelected(Activity activity, int Position, Uri imagePath) {
        Log.d(TAG, "onImageSelected:<---Path:- " + imagePath + " <---Position:- " + Position);
        if (activity != null && imagePath != null) {
            /*
            Convert the image to JPEG before serving it.
             */
            if (mediaType==1) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(imagePath);
                    HeifConverter.INSTANCE.useContext(activity).fromInputStream(inputStream).withOutputFormat(".jpg")
                            .withOutputQuality(80).saveFileWithName("convertedImage1").saveResultImage(true)
                            .convert(new Function1<Map<String, ?>, Unit>() {
                                @Override
                                public Unit invoke(Map<String, ?> stringMap) {
                                    // The converter reports the written file under the key
                                    // path_to_converted_heic, and that path is wrapped as a file
                                    // Uri before the server is started from inside this callback.
                                    Log.d(TAG, "heifConverter invoke: <--- result path ---> " + stringMap.get("path_to_converted_heic"));
                                    Log.d(TAG, "heifConverter invoke: <--- result Uri ---> " + Uri.fromFile(new File((String) stringMap.get("path_to_converted_heic"))));
                                    startMediaServer(ImageDisplay.this, Uri.fromFile(new File((String) stringMap.get("path_to_converted_heic"))));
                                    return null;
                                }
                            });
                } catch (
                        IOException e) {
                    // If the stream cannot be opened, the error is logged and no server is started
                    // or cast request sent.
                    Log.e(TAG, "onImageSelected:<---ByteArray Exception--->" + e.getMessage());
                }
            }else {
                startMediaServer(ImageDisplay.this,imagePath);
            }
        }
    }

    /**
     * Stops any previous server before creating one, so the static field holds a single running
     * server at a time. The new server has to be started before castRequest, which reads its
     * generated URL; if creating or starting it throws IOException, no cast request is sent.
     */
    public void startMediaServer(Context context, Uri imagePath) {
        if (server != null) {
            server.stop();
        }
        try {
            server = new AndroidLocalServerOLD(context,imagePath);
            server.start();
            Log.d(TAG, "startServerWithImage:<---Server Started---> " + server.getGeneratedUrl(server.getIpAddress(context)));
            castRequest();
        } catch (IOException e) {
            Log.e(TAG, "startServerWithImage:<---Error on Starting Server---> " + e.getMessage());
        }
    }


    /**
     * OkHttp rejects a POST without a body, hence the empty form. u names the file's URL on the
     * running server. Callbacks run off the main thread.
     */
    public void castRequest() {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder requestBody = new FormBody.Builder();
        FormBody formBody = requestBody.build();
        // server must be non-null here, which startMediaServer ensures. For a photo, ROKU_BASE_URL
        // plus the millisecond time T gives ...&u=http%3A%2F%2FL%3A8080%2FT, and setQueryParameter
        // removes every u value and appends u set to server.getGeneratedUrl(LOCAL_IP), so T goes
        // with the old u. For a video, T ends k as k=a%2FT and stays, while u is moved to the end
        // of the query.
        Request request = new Request.Builder()
                .url(HttpUrl.get(ROKU_BASE_URL + System.currentTimeMillis()).newBuilder()
                        .setQueryParameter("u", server.getGeneratedUrl(LOCAL_IP)).build())
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        // FirebasePerfOkHttpClient.enqueue wraps OkHttp's enqueue so Firebase Performance
        // Monitoring records the call; it returns at once and the request runs in the background.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure:<---Request Error--->" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body and closes it, which releases the connection.
                    Log.d(TAG, "onResponse:<---Response--->" + response.body().string());
                } catch (IOException e) {
                    Log.e(TAG, "onResponse:<---Error while getting response---> " + e.getMessage());
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here ends serving as soon as this screen leaves the foreground, including when
        // another activity covers it.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Matches every image whose file path contains path anywhere, since the selection is LIKE
     * %path% (a % or _ inside path also acts as a wildcard), and returns them in the reverse of
     * the provider's default order. An empty match or a null cursor throws inside the try and is
     * caught, giving an empty list; a failure after some rows returns those rows unreversed.
     */
    public ArrayList<pictureFacer> getAllImagesByFolder(String path) {
        ArrayList<pictureFacer> images = new ArrayList<>();
        Uri allImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        Cursor cursor = this.getContentResolver().query(allImagesUri, projection, MediaStore.Images.Media.DATA + " like ? ", new String[]{"%" + path + "%"}, null);
        try {
            cursor.moveToFirst();
            do {
                pictureFacer pic = new pictureFacer();
                pic.setPicturName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                pic.setPicturePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                pic.setPictureSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
                images.add(pic);
            } while (cursor.moveToNext());
            cursor.close();
            ArrayList<pictureFacer> reSelection = new ArrayList<>();
            // Walks from the last index down to 0, so rows A, B, C come out as C, B, A.
            for (int i = images.size() - 1; i > -1; i--) {
                reSelection.add(images.get(i));
            }
            images = reSelection;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return images;

    }

    /**
     * Same query and handling as getAllImagesByFolder, run against the video table: LIKE match on
     * the path, reversed order, and an empty or partial list on failure.
     */
    public ArrayList<pictureFacer> getAllVideosByFolder(String path) {
        ArrayList<pictureFacer> videos = new ArrayList<>();
        Uri allVideosuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE};
        Cursor cursor = this.getContentResolver().query(allVideosuri, projection, MediaStore.Video.Media.DATA + " like ? ", new String[]{"%" + path + "%"}, null);
        try {
            cursor.moveToFirst();
            do {
                pictureFacer pic = new pictureFacer();
                pic.setPicturName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME)));
                pic.setPicturePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)));
                pic.setPictureSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE)));
                videos.add(pic);
            } while (cursor.moveToNext());
            cursor.close();
            // reverse data
            ArrayList<pictureFacer> reSelection = new ArrayList<>();
            for (int i = videos.size() - 1; i > -1; i--) {
                reSelection.add(videos.get(i));
            }
            videos = reSelection;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return videos;
    }

    /**
     * formatIpAddress turns the int from WifiInfo, whose lowest byte is the first octet, into four
     * dotted octets; with no Wi-Fi connection the int is 0 and the result is 0.0.0.0.
     */
    private String getLocalIPAddress() {
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    public void keyPressCommand() {
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .callTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .build();
            FormBody.Builder requestBody = new FormBody.Builder();
            FormBody formBody = requestBody.build();
            Request request = new Request.Builder()
                    .url("http://" + deviceIP + ":8060" + "/keypress" + "/" + "Home")
                    .post(formBody)
                    .build();
            Call call = client.newCall(request);

            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure: <-- ERROR --> " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "keyPressCommand: <-- RESPONSE --> " + response.message() + " <-- KEY TYPE --> " + "keypress" + " <-- COMMAND --> " + "Home");
                    Log.d(TAG, "onResponse: <-- RESPONSE --> " + response.code());
                    // The body is never read, so closing the response is what releases its
                    // connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Vibrates once for 100 ms: API 26 and later take a VibrationEffect, and earlier versions use
     * the millisecond overload.
     */
    public void startVibration(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    /**
     * The callback disables itself before calling onBackPressed again, so the dispatcher does not
     * route the event back into it; the next handler, such as the fragment back stack, then runs,
     * and finish() closes the activity afterwards whenever this callback fires.
     */
    private void handleBackPressEvent(){
        final OnBackPressedDispatcher onBackPressedDispatcher =
                getOnBackPressedDispatcher();
        onBackPressedDispatcher.addCallback(this,
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        setEnabled(false);
                        onBackPressedDispatcher.onBackPressed();
                        finish();
                    }
                });
    }
}
