/*
 * Tests the photo, verification, about-me and looking-for screens end to end: each test registers
 * Sam through Member, logs in with AppRun, taps through ManagePhotosFragment's grids and sheets,
 * and compares what the app shows and holds in UserDataManager with the server's /user/profile
 * reply and the images it serves. Picking is played by hand: startedPicker finds the
 * PictureSelectorActivity the app asked for, pick selects an image from its grid or takePhoto
 * answers its camera intent, and finish runs any crop and hands the result back to MainActivity.
 * setUp points external storage at temporary folders, writes three JPEGs there and registers Media
 * for MediaStore, so the picker lists exactly those.
 */
package com.alnenia.swingers.dating.threefun.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.AboutmeFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.LookingForFragment;
import com.alnenia.swingers.dating.threefun.constant.AppConstant;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.ManagePhotosFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.VerificationFragment;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.bean.profile.PhotoBean;
import com.quavimex.android.crop.UCropMultiActivity;
import com.quavimex.android.imagepicker.PictureSelectorActivity;
import com.quavimex.android.imagepicker.entity.LocalMedia;
import com.quavimex.android.imagepicker.widget.FolderPopWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap decoding, cropping and compressing work on real pixels, and
 * the size checks on the served images depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    /** The device's MediaStore: the images the test put on it. */
    public static class Media extends ContentProvider {
        /**
         * Static and cleared in setUp; MatrixCursor.addRow rejects a row whose length differs from
         * the projection, so each row must match the picker's columns one for one: path, MIME type
         * and two zeros.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, selection and sort order are ignored, so every query gets all rows; grouping
            // them into folders is left to the picker.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) cursor.addRow(row);
            return cursor;
        }

        /**
         * Only query is used by these tests; the other methods answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Member me;
    private File beach;
    private File shot;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // Sam starts with about_me "Hello there" and match_gender 2, which the about-me test reads
        // back as the first text and as "Woman".
        me = new Member("Sam", 1, "1990-05-04", "about_me", "Hello there", "match_gender", "2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // On a device the app's external files lie under the external storage (the FileProvider's
        // root for camera files); here each test has temporary folders of its own.
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Climbs four folders up from the app's Pictures folder and makes that the external
        // storage root, so the test's images and the app's own external files share one tree.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().getParentFile().getParentFile().getParentFile().toPath());
        // FileProvider keeps a static cache of its path roots per authority; clearing it makes the
        // roots be worked out again from this test's storage folder and not an earlier test's.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        File sd = Environment.getExternalStorageDirectory();
        // Three images: beach 300x200 and hill 200x300 in DCIM/Camera, shot 120x240 in
        // Pictures/Screenshots, so the picker sees two folders.
        beach = Member.jpegFile(new File(sd, "DCIM/Camera/beach.jpg"), 300, 200);
        File hill = Member.jpegFile(new File(sd, "DCIM/Camera/hill.jpg"), 200, 300);
        shot = Member.jpegFile(new File(sd, "Pictures/Screenshots/shot.jpg"), 120, 240);
        Media.ROWS.clear();
        for (File f : new File[]{beach, hill, shot}) Media.ROWS.add(new Object[]{f.getPath(), "image/jpeg", 0, 0});
        // Registers Media under MediaStore.AUTHORITY, so the picker's queries for device images
        // reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static ManagePhotosFragment openManagePhotos(MainActivity main) throws InterruptedException {
        // Tab 3 is the one that holds btn_manage_photos.
        main.findFragment(HomeFragment.class).selectTab(3);
        main.findViewById(R.id.btn_manage_photos).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ManagePhotosFragment, 3000));
        return (ManagePhotosFragment) main.getTopFragment();
    }

    /** Taps the grid's cell, which is shown at the photo's height (80dp). */
    private static void tapCell(ManagePhotosFragment screen, int gridId, int position) throws InterruptedException {
        GridView grid = screen.getView().findViewById(gridId);
        // 80dp in pixels for this display; at a density of 2.0 it is 160 px.
        int minHeight = (int) (80 * grid.getResources().getDisplayMetrics().density);
        // Waits for all four cells and for the tapped one to be laid out at full height;
        // performItemClick then passes the position as the id, with no view.
        assertTrue("a cell of 80dp", AppRun.waitFor(() -> grid.getChildCount() == 4 && grid.getChildAt(position).getHeight() >= minHeight, 3000));
        grid.performItemClick(null, position, position);
    }

    private static void tap(Dialog dialog, String text) {
        View v = AppRun.withText(dialog.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppRun.texts(dialog.getWindow().getDecorView()));
        v.performClick();
    }

    private static List<String> icons(ManagePhotosFragment screen, int gridId) {
        ListAdapter adapter = ((GridView) screen.getView().findViewById(gridId)).getAdapter();
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only PhotoBeans with a photo_id count, so cells without a photo are skipped; the
            // icons come back in grid order.
            if (item instanceof PhotoBean && ((PhotoBean) item).getPhoto_id() != null) icons.add(((PhotoBean) item).getIcon());
        }
        return icons;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field from a superclass is
        // not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs the picker the app started (request 188) on the image file: the grid of the device's
     * images, the tap, the crop when asked for, the compression; then hands its result back to main.
     */
    /** The picker the activity started last, skipping what else it started; null if none. */
    private static ShadowActivity.IntentForResult startedPicker(Activity activity) throws InterruptedException {
        // A one-element array, so the lambda can hand the match back out.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        AppRun.waitFor(() -> {
            ShadowActivity.IntentForResult next;
            // Each call removes one started activity from the queue, so non-picker starts are
            // thrown away; after 3 s with no picker the result is null, which the double-tap test
            // relies on.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                // An implicit intent has no component, so it is skipped before the class name is
                // compared.
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().equals(PictureSelectorActivity.class.getName())) {
                    picker[0] = next;
                    return true;
                }
            }
            return false;
        }, 3000);
        return picker[0];
    }

    private static PictureSelectorActivity pick(MainActivity main, File image) throws Exception {
        return pick(main, startedPicker(main), image);
    }

    private static PictureSelectorActivity pick(MainActivity main, ShadowActivity.IntentForResult open, File image) throws Exception {
        assertNotNull("no picker", open);
        // 188 is the request code the app starts the picker with.
        assertEquals(188, open.requestCode);
        PictureSelectorActivity picker = Robolectric.buildActivity(PictureSelectorActivity.class, open.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.picture_recycler);
        // 3 is the number of rows in Media.ROWS.
        assertTrue(AppRun.waitFor(() -> grid.getAdapter().getItemCount() == 3, 10000));
        List<LocalMedia> images = ((com.quavimex.android.imagepicker.adapter.PictureImageGridAdapter) grid.getAdapter()).getImages();
        int index = -1;
        // Keeps the last index whose path matches; it stays -1 when the image is not listed.
        for (int i = 0; i < images.size(); i++) if (images.get(i).getPath().equals(image.getPath())) index = i;
        // A new holder of view type 0 is bound to that position and clicked, so the row need not
        // be on screen.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, index);
        holder.itemView.performClick();
        finish(main, open, picker);
        return picker;
    }

    /** The crop when the picker started one, the compression, and the picker's answer handed to main. */
    private static void finish(MainActivity main, ShadowActivity.IntentForResult open, PictureSelectorActivity picker) throws Exception {
        ShadowActivity.IntentForResult crop;
        // Skips started activities until the crop's request code 609 comes up; null means the
        // picker started no crop, as for private photos.
        do crop = shadowOf(picker).getNextStartedActivityForResult(); while (crop != null && crop.requestCode != 609);
        if (crop != null) {
            assertEquals(609, crop.requestCode);
            // The cropper is only created, and the result code and intent it set by then are what
            // the picker receives.
            Activity cropper = Robolectric.buildActivity(UCropMultiActivity.class, crop.intent).create().get();
            shadowOf(picker).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        }
        // The picker finishes once compression is done, so its result is ready only after this
        // wait.
        assertTrue(AppRun.waitFor(picker::isFinishing, 10000));
        // Main gets the picker's answer as the result of the intent that opened it.
        shadowOf(main).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Runs the picker the app started in camera mode: the device's camera (its stand-in) answers by
     * writing a w x h JPEG at the EXTRA_OUTPUT the picker gave it.
     */
    private static void takePhoto(MainActivity main, int w, int h) throws Exception {
        takePhoto(main, w, h, ExifInterface.ORIENTATION_NORMAL, false);
    }

    /**
     * As above, the JPEG tagged with that EXIF orientation; with turned, the device is turned while
     * the camera is open, so the picker is built anew from its saved state before the shot returns.
     */
    private static void takePhoto(MainActivity main, int w, int h, int orientation, boolean turned) throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a package-manager lookup for a camera
        // app finds one.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(capture, camera);

        ShadowActivity.IntentForResult open = startedPicker(main);
        assertNotNull("no picker", open);
        assertEquals(188, open.requestCode);
        // The camera flag extra tells the picker to open the camera rather than its grid.
        assertTrue(open.intent.getBooleanExtra(PictureSelectorActivity.Companion.getCAMERA_FLAG(), false));
        ActivityController<PictureSelectorActivity> controller = Robolectric.buildActivity(PictureSelectorActivity.class, open.intent).setup();
        PictureSelectorActivity picker = controller.get();
        ShadowActivity.IntentForResult[] shot = new ShadowActivity.IntentForResult[1];
        // The first activity the picker starts for a result is expected to be the capture.
        assertTrue(AppRun.waitFor(() -> (shot[0] = shadowOf(picker).getNextStartedActivityForResult()) != null, 5000));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot[0].intent.getAction());
        Uri output = shot[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri names a file under the provider's root "external" (res/xml/file_paths.xml).
        assertEquals("external", output.getPathSegments().get(0));
        // The uri path minus its "/external/" prefix is taken as relative to the storage root; for
        // "/external/a/b.jpg" the JPEG is written at a/b.jpg under it.
        File taken = Member.jpegFile(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length())), w, h);
        ExifInterface exif = new ExifInterface(taken.getPath());
        // Writes the orientation tag into the file the picker will read.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // recreate destroys the picker and builds it again from its saved state, as a turn of the
        // device does; the new one must still know the output path.
        PictureSelectorActivity answered = turned ? controller.recreate().get() : picker;
        // RESULT_OK with no data: the photo is only in the file at EXTRA_OUTPUT.
        shadowOf(answered).receiveResult(shot[0].intent, Activity.RESULT_OK, null);
        finish(main, open, answered);
    }

    private static BufferedImage served(String url) throws Exception {
        // ImageIO.read returns null for bytes it can't decode, so a bad image fails at the size
        // checks.
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in);
        }
    }

    private JSONObject serverCopy() throws Exception {
        // The member's own profile as the server now holds it.
        return JSON.parseObject(me.post("/user/profile", "prof_id", me.id));
    }

    @Test
    public void aPublicPhotoFromTheCameraRollIsCroppedSquareUploadedAndShown() throws Exception {
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);
        // Cell 0 of the public grid, which holds no photo yet.
        tapCell(screen, R.id.gv_public_photos, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(sheet.getWindow().getDecorView()).contains(main.getString(R.string.public_photos)));
        tap(sheet, main.getString(R.string.camera_roll));

        // The picker lists all images first, then each folder.
        ShadowActivity.IntentForResult open = startedPicker(main);
        // A separate picker built only to look at its folders; the one pick builds later gives the
        // answer.
        PictureSelectorActivity peek = Robolectric.buildActivity(PictureSelectorActivity.class, open.intent).setup().get();
        assertTrue(AppRun.waitFor(() -> ((RecyclerView) peek.findViewById(R.id.picture_recycler)).getAdapter().getItemCount() == 3, 10000));
        // folderWindow is private, so it is read through reflection.
        RecyclerView folders = (RecyclerView) ((FolderPopWindow) field(peek, "folderWindow")).getContentView();
        // Three entries: all images, Camera and Screenshots.
        assertEquals(3, folders.getAdapter().getItemCount());
        RecyclerView.ViewHolder second = folders.getAdapter().createViewHolder(folders, 0);
        // Position 1 is the first real folder after all images.
        folders.getAdapter().bindViewHolder(second, 1);
        assertEquals("Camera", ((android.widget.TextView) second.itemView.findViewById(R.id.tv_folder_name)).getText().toString());
        second.itemView.performClick();
        // Only beach and hill lie in Camera.
        assertEquals(2, ((RecyclerView) peek.findViewById(R.id.picture_recycler)).getAdapter().getItemCount());

        pick(main, open, beach);
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_public_photos).size() == 1, 10000));
        JSONArray onServer = serverCopy().getJSONArray("public_photos");
        assertEquals(1, onServer.size());
        assertEquals(onServer.getJSONObject(0).getString("icon"), icons(screen, R.id.gv_public_photos).get(0));
        BufferedImage uploaded = served(onServer.getJSONObject(0).getString("photo"));
        // Equal sides show that the 300x200 beach was cropped square.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // The local user data has taken in the new photo as well.
        assertEquals(1, UserDataManager.getInstance().getUserData().getPublic_photos().size());
        // A member not yet verified is asked to verify next.
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VerificationFragment, 3000));
    }

    /** Has the member's photo status set to waiting, so no screen asks them to verify. */
    private void waitingForVerification() throws Exception {
        me.upload("/upload_verification_photo");
    }

    private static String photoId(String uploadReply) {
        return JSON.parseObject(uploadReply).getJSONObject("photo").getString("photo_id");
    }

    @Test
    public void aPrivatePhotoIsUploadedUncroppedAndTheServersLimitShowsItsMessage() throws Exception {
        // A waiting verification status stops the screens from asking to verify, which would cover
        // the photo screen.
        waitingForVerification();
        // Three public photos are put straight on the server before login.
        for (int i = 0; i < 3; i++) me.upload("/upload_photo");
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);
        assertEquals(3, icons(screen, R.id.gv_public_photos).size());

        tapCell(screen, R.id.gv_private_photos, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(sheet.getWindow().getDecorView()).contains(main.getString(R.string.add_private_photos)));
        tap(sheet, main.getString(R.string.camera_roll));
        // shot is 120x240, taller than wide.
        pick(main, shot);
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_private_photos).size() == 1, 10000));
        JSONArray onServer = serverCopy().getJSONArray("private_photos");
        assertEquals(onServer.getJSONObject(0).getString("icon"), icons(screen, R.id.gv_private_photos).get(0));
        BufferedImage uploaded = served(onServer.getJSONObject(0).getString("photo"));
        // Height is still twice the width, so the private photo was not cropped square.
        assertEquals(2 * uploaded.getWidth(), uploaded.getHeight());

        // Another device fills the public photos meanwhile: the server refuses a fifth.
        me.upload("/upload_photo");
        // Cell 3 is the empty fourth cell on screen.
        tapCell(screen, R.id.gv_public_photos, 3);
        tap(ShadowDialog.getLatestDialog(), main.getString(R.string.camera_roll));
        pick(main, beach);
        String full = main.getString(R.string.public_photos_exceed_the_number);
        assertTrue(AppRun.waitFor(() -> full.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the refusal the grid keeps its three photos.
        assertEquals(3, icons(screen, R.id.gv_public_photos).size());
    }

    @Test
    public void aPhotoIsSetAsTheProfilePhotoAndAnotherDeleted() throws Exception {
        waitingForVerification();
        me.upload("/upload_photo");
        // Keeps the id of the second public photo to find it in first place later.
        String second = photoId(me.upload("/upload_photo"));
        me.upload("/upload_private_photo");
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);

        // Cell 1 holds the second public photo.
        tapCell(screen, R.id.gv_public_photos, 1);
        tap(ShadowDialog.getLatestDialog(), main.getString(R.string.set_as_profile_photo));
        // Polls the server until that photo is first; a failed fetch counts as not yet.
        assertTrue(AppRun.waitFor(() -> {
            try {
                return second.equals(serverCopy().getJSONArray("public_photos").getJSONObject(0).getString("photo_id"));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        String newFirst = serverCopy().getJSONArray("public_photos").getJSONObject(0).getString("icon");
        // The grid follows the server's new order within 5 s.
        assertTrue(AppRun.waitFor(() -> newFirst.equals(icons(screen, R.id.gv_public_photos).get(0)), 5000));
        assertEquals(second, UserDataManager.getInstance().getUserData().getPublic_photos().get(0).getPhoto_id());

        tapCell(screen, R.id.gv_private_photos, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(2, AppRun.texts(sheet.getWindow().getDecorView()).size()); // Delete photo, Cancel
        tap(sheet, main.getString(R.string.delete_photo));
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_private_photos).isEmpty(), 10000));
        assertEquals(0, serverCopy().getJSONArray("private_photos").size());
        assertEquals(0, UserDataManager.getInstance().getUserData().getPrivate_photos().size());
    }

    @Test
    public void theOnlyPhotoCanBeReplacedButNotDeleted() throws Exception {
        waitingForVerification();
        String only = photoId(me.upload("/upload_photo"));
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);
        String before = icons(screen, R.id.gv_public_photos).get(0);

        tapCell(screen, R.id.gv_public_photos, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> texts = AppRun.texts(sheet.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.replace_public_photo)));
        // Offers a replace and no delete when this is the only public photo.
        assertTrue(texts.toString(), !texts.contains(main.getString(R.string.delete_photo)));
        tap(sheet, main.getString(R.string.camera_roll));
        pick(main, beach);
        // Waits until the first icon differs from before.
        assertTrue(AppRun.waitFor(() -> !before.equals(icons(screen, R.id.gv_public_photos).get(0)), 10000));
        JSONArray onServer = serverCopy().getJSONArray("public_photos");
        assertEquals(1, onServer.size());
        // Replacing keeps the photo's id; only the image changes.
        assertEquals(only, onServer.getJSONObject(0).getString("photo_id"));
        assertEquals(onServer.getJSONObject(0).getString("icon"), icons(screen, R.id.gv_public_photos).get(0));
        BufferedImage uploaded = served(onServer.getJSONObject(0).getString("photo"));
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsCroppedAndUploaded() throws Exception {
        waitingForVerification();
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);
        tapCell(screen, R.id.gv_public_photos, 0);
        // A quick second tap, while the sheet slides away, opens no second camera.
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet, main.getString(R.string.take_photo));
        // The second tap on the same sheet must start nothing more.
        tap(sheet, main.getString(R.string.take_photo));
        // turned is true, so the picker is rebuilt while the camera is open.
        takePhoto(main, 320, 240, ExifInterface.ORIENTATION_NORMAL, true);
        // No second picker is started within 3 s, proving the double tap opened one camera.
        assertNull(startedPicker(main));
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_public_photos).size() == 1, 10000));
        JSONArray onServer = serverCopy().getJSONArray("public_photos");
        BufferedImage uploaded = served(onServer.getJSONObject(0).getString("photo"));
        // The 320x240 shot comes back square after the crop.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    /** A JPEG of random pixels, which compresses little: a camera photo's size. */
    private static byte[] noise(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noise on each run.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, random.nextInt());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }

    @Test
    public void aLargePhotoIsUploadedCompressedAndATurnedCameraShotUpright() throws Exception {
        waitingForVerification();
        // Replaces shot with a 2000x1500 noisy image before the picker reads it.
        java.nio.file.Files.write(shot.toPath(), noise(2000, 1500));
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        ManagePhotosFragment screen = openManagePhotos(main);
        tapCell(screen, R.id.gv_private_photos, 0);
        tap(ShadowDialog.getLatestDialog(), main.getString(R.string.camera_roll));
        pick(main, shot);
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_private_photos).size() == 1, 10000));
        BufferedImage compressed = served(serverCopy().getJSONArray("private_photos").getJSONObject(0).getString("photo"));
        // 2000 px wide on disk and 1000 on the server: the app halved it before upload.
        assertEquals(1000, compressed.getWidth());

        // The camera held sideways: the shot is tagged to be turned by 90 degrees.
        tapCell(screen, R.id.gv_private_photos, 1);
        tap(ShadowDialog.getLatestDialog(), main.getString(R.string.take_photo));
        // A 320x240 shot tagged with a turn of 90 degrees.
        takePhoto(main, 320, 240, ExifInterface.ORIENTATION_ROTATE_90, false);
        assertTrue(AppRun.waitFor(() -> icons(screen, R.id.gv_private_photos).size() == 2, 10000));
        BufferedImage upright = served(serverCopy().getJSONArray("private_photos").getJSONObject(1).getString("photo"));
        // Turned upright it is 240x320; served at half size that makes 120x160, so the tag was
        // applied.
        assertEquals(120, upright.getWidth());
        assertEquals(160, upright.getHeight());
    }

    @Test
    public void myPhotoIsSentForVerificationFromMineOrManagePhotosAndTheStatusShowsWaiting() throws Exception {
        // A member with a public photo who has not been verified yet.
        me.upload("/upload_photo");
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        main.findFragment(HomeFragment.class).selectTab(3);
        TextView status = main.findViewById(R.id.tv_verification);
        String[] statuses = main.getResources().getStringArray(R.array.VerifyStatus);
        // The status text is taken from the VerifyStatus array at the status constant's index.
        assertEquals(statuses[AppConstant.verifyStatusNotVerify], status.getText().toString());
        status.performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VerificationFragment, 3000));
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof HomeFragment, 3000));

        // Manage photos asks a member with photos to verify.
        main.findViewById(R.id.btn_manage_photos).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ManagePhotosFragment, 3000));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.verify_your_photo_now)));
        tap(ask, main.getString(R.string.verify_now));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VerificationFragment, 3000));
        main.findViewById(R.id.verification_photo).performClick();
        // A portrait camera shot sent as the verification photo.
        takePhoto(main, 240, 320);
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ManagePhotosFragment, 10000));
        assertEquals(AppConstant.verifyStatusWaitingVerify, serverCopy().getIntValue("photo_verified_status"));
        // The same status view now shows waiting, so it updated without reopening the tab.
        assertEquals(statuses[AppConstant.verifyStatusWaitingVerify], status.getText().toString());
    }

    @Test
    public void aboutMeAndLookingForAreSavedToTheProfile() throws Exception {
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        main.findFragment(HomeFragment.class).selectTab(3);
        main.findViewById(R.id.btn_about_me).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof AboutmeFragment, 3000));
        EditText text = main.findViewById(R.id.edit_aboutme);
        assertEquals("Hello there", text.getText().toString());
        // Leading and trailing spaces, which the saved text must not keep.
        text.setText("  Into board games  ");
        main.findViewById(R.id.topbar_rightimage).performClick();
        assertTrue(AppRun.waitFor(() -> "Into board games".equals(UserDataManager.getInstance().getUserData().getAbout_me()), 10000));
        assertEquals("Into board games", serverCopy().getString("about_me"));
        assertTrue(AppRun.waitFor(() -> !(main.getTopFragment() instanceof AboutmeFragment), 3000));
        // A 300 ms pause before the button is tapped again.
        AppRun.waitFor(() -> false, 300);
        main.findViewById(R.id.btn_about_me).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof AboutmeFragment, 3000));
        View about = ((AboutmeFragment) main.getTopFragment()).getView();
        ((EditText) about.findViewById(R.id.edit_aboutme)).setText("  ");
        about.findViewById(R.id.topbar_rightimage).performClick();
        assertTrue(AppRun.waitFor(() -> !(main.getTopFragment() instanceof AboutmeFragment), 3000));
        // A text of only spaces changes nothing on the server.
        assertEquals("an emptied about me sends nothing", "Into board games", serverCopy().getString("about_me"));

        main.findViewById(R.id.btnPreferences).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
        View filter = ((FilterFragment) main.getTopFragment()).getView();
        assertEquals("Woman", ((TextView) filter.findViewById(R.id.tv_looking_for)).getText().toString());
        filter.findViewById(R.id.btn_looking_for).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof LookingForFragment, 3000));
        View looking = ((LookingForFragment) main.getTopFragment()).getView();
        AppRun.waitFor(() -> AppRun.withText(looking, "Man") != null, 3000);
        View row = AppRun.withText(looking, "Man");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
        // Adding Man to Woman turns match_gender from 2 into 3.
        assertTrue(AppRun.waitFor(() -> UserDataManager.getInstance().getUserData().getMatch_gender() == 3, 10000));
        assertEquals(3, serverCopy().getIntValue("match_gender"));
        String shown = ((TextView) filter.findViewById(R.id.tv_looking_for)).getText().toString();
        // Compared as sets, so the order of the names shown doesn't matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Man", "Woman")),
                new java.util.HashSet<>(java.util.Arrays.asList(shown.split(", "))));
    }

    @Test
    public void aSuspiciousMemberMustVerifyBeforeLeavingHome() throws Exception {
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        // As the server marks a member it suspects (active = 2) in the login reply.
        UserDataManager.getInstance().getUserData().setActive(AppConstant.activeStatusSuspicious);
        main.findFragment(HomeFragment.class).selectTab(3);
        // Moving to tab 3 sends a suspicious member to verification at once.
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VerificationFragment, 3000));
        main.onBackPressed();
        AppRun.waitFor(() -> false, 300);
        // After the back press and a 300 ms pause verification is still on top: back can't leave
        // it.
        assertTrue(main.getTopFragment() instanceof VerificationFragment);
        main.findViewById(R.id.verification_photo).performClick();
        takePhoto(main, 240, 320);
        // Once the verification photo is sent the member is let back to home.
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof HomeFragment, 10000));
        assertEquals(AppConstant.verifyStatusWaitingVerify, serverCopy().getIntValue("photo_verified_status"));
    }
}
